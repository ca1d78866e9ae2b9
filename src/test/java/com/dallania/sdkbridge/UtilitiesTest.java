/*
 * Exercises helpers that run alongside BasePlayerActivity: screenshot detection from media-store
 * changes, emulator and root checks, digests and the app signature, the encrypted Unity state
 * file, repeat-purchase guards and their dialog, log switches, file and preference helpers, config
 * reads from an encrypted asset, and the BaseUnityPlayer view. MediaProvider serves image rows to
 * the screenshot detector through the content resolver, while image and change register a row and
 * announce it. withConfig builds a small apk whose only asset is an encrypted config, so config
 * reads can be tried on broken and valid input. Each test begins with Host.reset() and a fresh
 * activity.
 */
package com.dallania.sdkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Context;
import android.content.pm.Signature;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.dallania.Host;
import com.dallania.sdkbridge.config.AndroidSdkType;
import com.dallania.sdkbridge.config.SdkConfig;
import com.dallania.sdkbridge.config.UnityStates;
import com.dallania.sdkbridge.pay.record.PayRecordManager;
import com.dallania.sdkbridge.util.CreptUtil;
import com.dallania.sdkbridge.util.FileUtil;
import com.dallania.sdkbridge.util.LogUtil;
import com.dallania.sdkbridge.util.RootOrSimulatorDetectUtil;
import com.dallania.sdkbridge.util.ScreenShotUtil;
import com.dallania.sdkbridge.util.SharedPreferencesUtil;
import com.dallania.sdkbridge.util.SignUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The utilities that Unity calls while BasePlayerActivity runs.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private BasePlayerActivity game;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.reset();
        game = Host.startGame().get();
    }

    /** The media store's images: id to display name, path and time added (seconds). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Keyed by the id at the end of the query URI; rows are added as stored whatever the
         * projection, so they only line up if the caller asks for name, path and time in that
         * order.
         */
        static final Map<Long, Object[]> images = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The last path segment must be a numeric id; a non-numeric one, such as the bare
            // collection URI's "media", makes parseLong throw.
            Object[] image = images.get(Long.parseLong(uri.getLastPathSegment()));
            // An unknown id gives an empty cursor that still has the requested columns.
            if (image != null) {
                cursor.addRow(image);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Stores a row whose time added is secondsAgo before now and returns the collection URI with
     * the id appended; id 4 with 8 gives a row added 8 seconds ago.
     */
    private static Uri image(long id, String path, long secondsAgo) {
        MediaProvider.images.put(id, new Object[]{new File(path).getName(), path, System.currentTimeMillis() / 1000 - secondsAgo});
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    }

    /**
     * Fires a content change for the uri through the activity's resolver, so observers registered
     * for it run.
     */
    private void change(Uri uri) {
        game.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Collects, in order, the paths that AgentHub received in recvDetectScreenShot messages, with
     * the method name and space removed.
     */
    private static List<String> screenshots() {
        List<String> found = new ArrayList<>();
        for (String message : Host.received("AgentHub")) {
            if (message.startsWith("recvDetectScreenShot ")) {
                found.add(message.substring("recvDetectScreenShot ".length()));
            }
        }
        return found;
    }

    @Test
    public void newScreenshotsAreReported() {
        // The provider is registered under the media store authority, so queries for image URIs
        // reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // capture is added as an extra path keyword, so capture_4.png counts as a screenshot.
        ScreenShotUtil.AddPathMatchName("capture");
        ScreenShotUtil.Init(false);

        change(image(1, "/sdcard/Pictures/ScreenShots/Shot_1.png", 2));
        change(image(2, "/sdcard/DCIM/截屏/1.png", 0));
        change(image(3, "/sdcard/DCIM/截图/2.png", 0));
        // Eight seconds old and still reported.
        change(image(4, "/sdcard/DCIM/capture_4.png", 8));
        // Eleven seconds old and not reported although its name matches, so the age limit lies
        // between eight and eleven seconds.
        change(image(5, "/sdcard/DCIM/Screenshot_old.png", 11));
        // No keyword in the path, so this image is not reported.
        change(image(6, "/sdcard/DCIM/IMG_6.jpg", 0));
        // A change on the bare collection reports nothing.
        change(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        change(image(7, "/sdcard/Pictures/Screenshot_last.png", 0));

        // Waits for the last image, then checks the full list in order.
        Host.waitUntil(() -> screenshots().contains("/sdcard/Pictures/Screenshot_last.png"));
        assertEquals(java.util.Arrays.asList("/sdcard/Pictures/ScreenShots/Shot_1.png", "/sdcard/DCIM/截屏/1.png",
                "/sdcard/DCIM/截图/2.png", "/sdcard/DCIM/capture_4.png", "/sdcard/Pictures/Screenshot_last.png"), screenshots());
    }

    @Test
    public void withoutPermissionUnityHearsOfTheChangeOnly() {
        // READ_EXTERNAL_STORAGE is not granted in this test, so the detector cannot read the row.
        Uri uri = image(8, "/sdcard/Pictures/Screenshot_8.png", 0);
        ScreenShotUtil.Init(false);
        change(uri);
        Host.waitUntil(() -> Host.unityReceived("AgentHub recvMediaChange " + uri));
        // Without permission Unity still gets the change with its uri, plus a no-permission
        // notice.
        assertTrue(Host.unityReceived("AgentHub recvScreenShotNoPermission "));

        ShadowLog.clear();
        // With needRequestPermission set, the detector requests the permission with code 1 and
        // detects nothing; the finally block puts the static flag back.
        ScreenShotUtil.needRequestPermission = true;
        try {
            change(uri);
            Host.waitUntil(() -> Host.unityReceived("AgentHub recvMediaChange " + uri));
            assertFalse(Host.unityReceived("AgentHub recvScreenShotNoPermission "));
            ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            assertTrue(screenshots().isEmpty());
        } finally {
            ScreenShotUtil.needRequestPermission = false;
        }
    }

    @Test
    public void emulatorAndRootChecksReadTheDevice() {
        // With Robolectric's default build values the device counts as an emulator; setting a
        // radio version makes it count as a real one.
        assertTrue(RootOrSimulatorDetectUtil.IsEmulator());
        assertFalse(RootOrSimulatorDetectUtil.isHarmony());
        ShadowBuild.setRadioVersion("21.02.1");
        assertFalse(RootOrSimulatorDetectUtil.IsEmulator());

        ShadowBuild.setTags("test-keys");
        // test-keys tags alone do not make IsRooted true.
        assertFalse(RootOrSimulatorDetectUtil.IsRooted());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // With an ANDROID_ID set as well as test-keys, IsRooted reports true; release-keys make it
        // false again.
        assertTrue(RootOrSimulatorDetectUtil.IsRooted());
        ShadowBuild.setTags("release-keys");
        assertFalse(RootOrSimulatorDetectUtil.IsRooted());
    }

    @Test
    public void signaturesAndDigests() throws Exception {
        // An empty input gives an empty string rather than the digest of no bytes.
        assertEquals("", SignUtil.md5(""));
        assertEquals("5d41402abc4b2a76b9719d911017c592", SignUtil.md5("hello"));
        assertEquals(SignUtil.md5("你好"), SignUtil.md5UTF8("你好"));
        assertEquals(32, SignUtil.md5Unicode("hello").length());
        // md5Unicode also gives 32 characters but hashes different bytes, so its result differs
        // from md5.
        assertNotEquals(SignUtil.md5("hello"), SignUtil.md5Unicode("hello"));

        // With no signatures in the package info, the SHA1 string is empty.
        assertEquals("", SignUtil.getAppSignatrueSHA1());
        byte[] certificate = {1, 2, 3, (byte) 0xfe};
        // Injects one certificate into the package info that SignUtil reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(certificate)) {
            // %02x prints each digest byte as two lower-case hex digits without sign, so a byte -2
            // becomes fe and a byte 10 becomes 0a.
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), SignUtil.getAppSignatrueSHA1());
    }

    @Test
    public void unityStatesAreKeptInAnEncryptedFile() {
        // The state file lives in the app's files directory.
        File file = new File(game.getFilesDir(), "unity_state");
        // With no file yet, States is empty.
        assertTrue(UnityStates.getStates().States.isEmpty());

        UnityStates states = new UnityStates();
        states.HasAgreePrivatePolicy = true;
        states.States.put("level", "12");
        states.SaveStates();
        // The stored key does not appear in the file as plain text.
        assertFalse(FileUtil.readFromFile(file.getPath()).contains("level"));
        UnityStates read = UnityStates.getStates();
        assertTrue(read.HasAgreePrivatePolicy);
        // NeedAgreePrivatePolicy is read back as false because it was never set.
        assertFalse(read.NeedAgreePrivatePolicy);
        assertEquals("12", read.States.get("level"));

        // ClearStates empties States but keeps the policy flag.
        read.ClearStates();
        UnityStates cleared = UnityStates.getStates();
        assertTrue(cleared.States.isEmpty());
        assertTrue(cleared.HasAgreePrivatePolicy);

        // A file that cannot be decrypted reads back as default states instead of throwing.
        FileUtil.writeToFile("not encrypted", file.getPath());
        assertFalse(UnityStates.getStates().HasAgreePrivatePolicy);
    }

    @Test
    public void repeatPurchasesAreCaughtAndTheWarningAnswers() {
        // UNREPEATABLE_ITEMS and boughtItems are static, so the finally block empties both for
        // later tests.
        PayRecordManager.UNREPEATABLE_ITEMS.add("vip_pass");
        try {
            // An item counts as a repeat only once it is both unrepeatable and bought: vip_pass
            // after a success does; gem_01 is bought but not listed.
            assertFalse(PayRecordManager.isRepeatBount("vip_pass"));
            PayRecordManager.sdkPurchaseSuccess("vip_pass");
            PayRecordManager.sdkPurchaseSuccess("gem_01");
            assertTrue(PayRecordManager.isRepeatBount("vip_pass"));
            assertFalse(PayRecordManager.isRepeatBount("gem_01"));
        } finally {
            PayRecordManager.UNREPEATABLE_ITEMS.clear();
            PayRecordManager.boughtItems.clear();
        }

        List<String> answers = new ArrayList<>();
        PayRecordManager.AlertHandler handler = new PayRecordManager.AlertHandler() {
            public void onContinuePurchase() {
                answers.add("continue");
            }

            public void onCancelPurchase() {
                answers.add("cancel");
            }
        };
        // One dialog per button; idling the main looper lets the click reach the handler, positive
        // to onContinuePurchase and negative to onCancelPurchase.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            PayRecordManager.showDialog(handler);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Arrays.asList("continue", "cancel"), answers);
    }

    @Test
    public void logSettingsFilesAndPreferences() throws Exception {
        // Logging is off by default and turns on through the ShowDebugLog tag or the openLog app
        // param, here set to "TRUE".
        assertFalse(LogUtil.ReadLogConfig(game));
        SdkConfig.getInstance().tags.add("ShowDebugLog");
        assertTrue(LogUtil.ReadLogConfig(game));
        SdkConfig.getInstance().tags.clear();
        SdkConfig.getInstance().appParams.put("openLog", "TRUE");
        assertTrue(LogUtil.ReadLogConfig(game));
        // Shows the message as a toast as well as logging it.
        LogUtil.LogAndToast("Test", "shown");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
        // Turns debug logging back off after the checks.
        LogUtil.SetDebug(false);

        String path = new File(game.getFilesDir(), "note.txt").getPath();
        FileUtil.writeToFile("one\ntwo", path);
        assertEquals("one\ntwo", FileUtil.readFromFile(path));
        // A missing file reads as null, not an empty string.
        assertNull(FileUtil.readFromFile(path + ".missing"));

        // An absent key reads as null.
        assertNull(SharedPreferencesUtil.getSharedPreferences(app, "table", "key"));
        SharedPreferencesUtil.saveSharedPreferences(app, "table", "key", "value");
        assertEquals("value", SharedPreferencesUtil.getSharedPreferences(app, "table", "key"));
    }

    /** A context whose assets are an apk that holds only the given config, encrypted. */
    private Context withConfig(String json) throws Exception {
        // The file name includes the JSON's hash, so each config gets its own apk.
        File apk = new File(app.getCacheDir(), "config" + json.hashCode() + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under assets/, so the built AssetManager exposes it as
            // distroConfig.bytes.
            zip.putNextEntry(new ZipEntry("assets/distroConfig.bytes"));
            // The encrypted text is written as ASCII bytes.
            zip.write(new CreptUtil().getEnc(json).getBytes(StandardCharsets.US_ASCII));
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Only getAssets is overridden; everything else goes to the application.
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void configLookupsSurviveABrokenConfig() throws Exception {
        // SdkConfig is reset before each group of lookups so each group reads its own context's
        // asset.
        Host.reset();
        Context incomplete = withConfig("{\"id\":\"1001\"}");
        // A config without distro gives null, and a second lookup after that failure gives null
        // again instead of throwing.
        assertNull(SdkConfig.getInstance().preReadParam("openLog", incomplete));
        assertNull(SdkConfig.getInstance().preReadParam("openLog", incomplete));
        // A channel param missing from the config comes back as an empty string.
        assertEquals("", SdkConfig.getInstance().preReadChannelParam(incomplete, AndroidSdkType.GooglePlayPayAgent, "key"));

        JSONObject config = new JSONObject("{\"id\":\"1001\",\"version\":\"1\",\"distro\":{\"id\":\"2001\","
                + "\"name\":\"GooglePlay\",\"subDistroIds\":{},\"additionalRules\":{},\"buildConfig\":{"
                + "\"channelType\":\"googleplay\",\"usePDns\":\"false\",\"tags\":[],\"appParams\":{\"openLog\":\"false\"},"
                + "\"accountAgentConfigs\":[],\"specialAgentConfigs\":[],\"adAgentConfigs\":[],\"payAgentConfigs\":"
                + "[{\"androidAgentInfo\":{\"androidAgent\":\"GooglePlayPayAgent\"},\"sdkParams\":{\"key\":\"value\"}}]}}}");
        Host.reset();
        // A complete config gives the pay agent's sdkParams value.
        assertEquals("value", SdkConfig.getInstance().preReadChannelParam(withConfig(config.toString()), AndroidSdkType.GooglePlayPayAgent, "key"));

        // adAgentConfigs becomes a string, not an array; the channel lookup then gives an empty
        // string even for the pay agent, while preReadParam still reads openLog.
        config.getJSONObject("distro").getJSONObject("buildConfig").put("adAgentConfigs", "[1]");
        Context mixed = withConfig(config.toString());
        Host.reset();
        assertEquals("", SdkConfig.getInstance().preReadChannelParam(mixed, AndroidSdkType.GooglePlayPayAgent, "key"));
        assertEquals("", SdkConfig.getInstance().preReadChannelParam(mixed, AndroidSdkType.GooglePlayPayAgent, "key"));
        assertEquals("false", SdkConfig.getInstance().preReadParam("openLog", mixed));
    }

    @Test
    public void theUnityPlayerSeesNoClipboardAndNoCalls() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds text, yet the player is expected to return none.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "secret"));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The first child of the content view is the Unity player.
        View shown = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown instanceof BaseUnityPlayer);
        BaseUnityPlayer player = (BaseUnityPlayer) shown;
        assertEquals("", player.getClipboardText());
        // No phone-state listener is registered with the telephony manager.
        assertNull(shadowOf(telephony).getListener());

        player.hidePreservedContent();
        // hidePreservedContent only logs its name under the Unity tag.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("hidePreservedContent")));
    }
}
