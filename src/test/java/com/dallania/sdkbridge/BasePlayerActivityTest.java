/*
 * Drives BasePlayerActivity under Robolectric and checks what its Unity-facing calls produce: the
 * agents found at creation, when agent messages reach Unity, SDK init answers, configuration
 * events, role data, device and version facts, audio focus, permission dialogs, toasts and the
 * default account agent. Each test starts with Host.reset() and a fresh activity from
 * Host.startGame(). Host.received reads back the messages one receiver got, each as "method
 * payload", and Host.unityReceived looks for one whole "receiver method payload" string. The
 * exit-dialog test restores the static flag it changes in a finally block.
 */
package com.dallania.sdkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.dallania.Host;
import com.dallania.sdkbridge.account.BaseAccountAgent;
import com.dallania.sdkbridge.audio.BaseAudioFocusAgent;
import com.dallania.sdkbridge.util.PermissionUtil;
import com.dallania.sdkbridge.util.SPUtil;
import com.dallania.sdkbridge.util.SharedPreferencesUtil;
import com.renvitix.sdk.agent.GooglePlayPayAgent;
import com.renvitix.sdk.agent.GooglePlaySpecialAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * The bridge as Unity calls it: BasePlayerActivity and the agents that AgentFinder found.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePlayerActivityTest {
    /**
     * Kept beside the activity so a test can drive lifecycle steps, such as a configuration
     * change, on the same instance.
     */
    private ActivityController<BasePlayerActivity> controller;
    private BasePlayerActivity game;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Reset comes before startGame so the activity of each test is built after Host has been
        // reset.
        Host.reset();
        controller = Host.startGame();
        game = controller.get();
    }

    @Test
    public void onCreateFindsTheAgentsAndTellsUnity() {
        assertTrue(game.getAgent(GooglePlayPayAgent.class.getName()) instanceof GooglePlayPayAgent);
        assertTrue(game.getAgent(GooglePlaySpecialAgent.class.getName()) instanceof GooglePlaySpecialAgent);
        // Exactly one account agent and one ad agent are found, each an anonymous class.
        assertEquals(1, game.accountAgents.size());
        assertTrue(game.accountAgents.get(0).getClass().isAnonymousClass());
        assertEquals(1, game.adAgents.size());
        assertTrue(game.adAgents.get(0).getClass().isAnonymousClass());
        // The total of 4 equals the pay and special agents plus the account and ad agent checked
        // above, so agents is expected to hold every kind together.
        assertEquals(4, game.agents.size());
    }

    @Test
    public void messagesReachUnityOnlyOnceTheAgentIsLinked() {
        // getUnlinkAgent hands out an agent that is not yet linked; a message sent now is dropped
        // rather than queued, since after linking only recvLate shows up.
        AndroidAgent pay = game.getUnlinkAgent(GooglePlayPayAgent.class.getName());
        pay.sendMessage("recvEarly", "");
        assertTrue(Host.received("PayAgent").isEmpty());

        Host.link(pay, "PayAgent", "{\"key\":\"value\"}");
        pay.sendMessage("recvLate", "x");
        // Each received entry is the method name, a space, then the payload.
        assertEquals(Collections.singletonList("recvLate x"), Host.received("PayAgent"));
        // The third argument to link is parsed as JSON into sdkParams.
        assertEquals("value", pay.sdkParams.optString("key"));
        // Once linked, the agent is no longer offered by getUnlinkAgent, while getAgent still
        // returns the same instance.
        assertNull(game.getUnlinkAgent(GooglePlayPayAgent.class.getName()));
        assertSame(pay, game.getAgent(GooglePlayPayAgent.class.getName()));

        AndroidAgent special = game.getUnlinkAgent(GooglePlaySpecialAgent.class.getName());
        // Params that are not JSON still link the agent but leave sdkParams null instead of
        // failing the link.
        Host.link(special, "SpecialAgent", "not json");
        assertTrue(special.isLinked());
        assertNull(special.sdkParams);
    }

    @Test
    public void initSdkInitsEachAgentAndTheLinkedOnesAnswer() {
        Host.link(game.getAgent(GooglePlayPayAgent.class.getName()), "PayAgent", "{}");
        Host.link(game.getAgent(GooglePlaySpecialAgent.class.getName()), "SpecialAgent", "{}");
        game.callInitSdk();
        // Init answers arrive asynchronously, so the test waits for the pay agent's fourth message
        // before comparing.
        Host.waitUntil(() -> Host.received("PayAgent").size() == 4);

        // The strategy needs a connection, which answers later; until then the agent asks again.
        assertEquals(Arrays.asList("recvSdkInitSuccess ", "recvSdkNotInit ", "recvSdkInitSuccess ", "recvSdkInitSuccess "),
                Host.received("PayAgent"));
        // The special agent answers success twice and never reports being uninitialized.
        assertEquals(Arrays.asList("recvSdkInitSuccess ", "recvSdkInitSuccess "), Host.received("SpecialAgent"));
        // The init path also shows this toast when run under Robolectric.
        assertEquals("Device Google Service Exception,Please Check!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activityEventsReachUnityAndTheAgents() {
        GooglePlayPayAgent pay = (GooglePlayPayAgent) game.getAgent(GooglePlayPayAgent.class.getName());
        // The pay agent's lifecycle callback points back at the agent itself.
        assertSame(pay, pay.lifeCycleCallback.agent);
        Configuration turned = new Configuration(game.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity on a configuration change unless the activity handles
        // it; assertSame shows the same instance was kept, so the change arrives through
        // onConfigurationChanged.
        controller.configurationChange(turned);
        assertSame(game, controller.get());
        assertTrue(Host.unityReceived("AgentHub recvConfigurationChanged "));
        // The creation message must have been sent exactly once, so the configuration change did
        // not run creation again.
        assertEquals(1, Host.unityMessages().stream().filter("AgentHub recvAndroidAgentCreated "::equals).count());
    }

    @Test
    public void roleEventsBindTheRole() {
        // callCreateRole fills userInfo from the JSON fields.
        game.callCreateRole("{\"roleId\":\"7\",\"roleName\":\"Ann\",\"roleLevel\":\"3\",\"serverId\":\"s1\",\"serverName\":\"East\",\"vip\":2}");
        assertEquals("Ann", BasePlayerActivity.userInfo.roleName);
        assertEquals("East", BasePlayerActivity.userInfo.serverName);
        // Each role call rebuilds userInfo from its own JSON, so a level-up without roleName
        // leaves roleName null instead of keeping Ann.
        game.callRoleLevelUp("{\"roleId\":\"7\",\"roleLevel\":\"4\"}");
        assertEquals("4", BasePlayerActivity.userInfo.roleLevel);
        assertNull(BasePlayerActivity.userInfo.roleName);
        game.callEnterServer("{\"serverId\":\"s2\"}");
        assertEquals("s2", BasePlayerActivity.userInfo.serverId);
        // Malformed JSON still resets userInfo, clearing the serverId that the previous call set.
        game.callEnterGame("{broken");
        assertNull(BasePlayerActivity.userInfo.serverId);
    }

    @Test
    public void channelAndDeviceFacts() {
        assertEquals("2001", game.callGetChannelId());
        assertEquals("googleplay", game.callGetChannelTag());
        // The product is the Build.PRODUCT of the environment the test runs in.
        assertEquals(android.os.Build.PRODUCT, game.callGetProduct());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // getAndroidID keeps the first value it reads: after the setting changes to c3d4 it still
        // returns a1b2.
        assertEquals("a1b2", BasePlayerActivity.getAndroidID());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "c3d4");
        assertEquals("a1b2", BasePlayerActivity.getAndroidID());
    }

    @Test
    public void gameVersionIsTheSetOneUntilTheApkChanges() {
        // With no version set, the call returns 1.0.1.
        assertEquals("1.0.1", game.callGetGameVersion());
        game.callSetGameVersion("2.3.4");
        assertEquals("2.3.4", game.callGetGameVersion());

        // A stored apk_version of 0.9.0 differs from the 1.0.0 now stored, so the call drops the
        // version set to 2.3.4, returns 1.0.1 again and rewrites apk_version to 1.0.0.
        SPUtil.put(app, "apk_version", "0.9.0");
        assertEquals("1.0.1", game.callGetGameVersion());
        assertEquals("1.0.0", SPUtil.get(app, "apk_version", ""));

        com.dallania.sdkbridge.config.SdkConfig.getInstance().version = "";
        // With the config version emptied, the call falls back to 1.0.0.
        assertEquals("1.0.0", game.callGetGameVersion());
    }

    @Test
    public void oldOrdersAreReadWhenPresent() {
        // With nothing stored the call returns an empty string, not null.
        assertEquals("", game.callGetOldHistoryOrderList());
        // The list is read from the old_order preferences table under the key order_list, and
        // returned as the stored text.
        SharedPreferencesUtil.saveSharedPreferences(app, "old_order", "order_list", "[\"o1\"]");
        assertEquals("[\"o1\"]", game.callGetOldHistoryOrderList());
    }

    @Test
    public void theExitDialogIsAllowedOnlyWhenTheGameSaysSo() {
        // canShowExitDialog is a static flag, false at the start; the finally block puts it back
        // so later tests see false.
        assertFalse(game.callCanShowExitDialog());
        BasePlayerActivity.canShowExitDialog = true;
        try {
            assertTrue(game.callCanShowExitDialog());
        } finally {
            BasePlayerActivity.canShowExitDialog = false;
        }
    }

    @Test
    public void audioFocusChangesReachUnity() {
        // Abandoning before the focus agent is initialized must not throw.
        game.callAbandonAudioFocus();
        game.callInitAudioFocusAgent();
        assertTrue(game.callRequestAudioFocus());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener registered with the AudioManager is taken from the shadow and fed each
        // focus change directly, without real focus changes.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        for (int change : new int[]{AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT}) {
            listener.onAudioFocusChange(change);
        }
        // One AgentHub message comes before the focus results, so the six results are read from
        // index 1 up to 7.
        Host.waitUntil(() -> Host.received("AgentHub").size() >= 7);
        assertEquals(Arrays.asList("recvAudioFocusResult 1", "recvAudioFocusResult -1", "recvAudioFocusResult -2",
                "recvAudioFocusResult -3", "recvAudioFocusResult 4", "recvAudioFocusResult -2"),
                Host.received("AgentHub").subList(1, 7));

        game.callAbandonAudioFocus();
        // Abandoning releases the same listener that was registered.
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        BaseAudioFocusAgent fresh = new BaseAudioFocusAgent();
        // A new agent that never requested focus can abandon without throwing.
        fresh.callAbandonAudioFocus();
    }

    @Test
    public void permissionsAreRequestedAndDenialsExplained() {
        // An empty string and an unknown permission name both count as granted.
        assertTrue(PermissionUtil.checkPermissions(""));
        assertTrue(PermissionUtil.checkPermissions("android.permission.NOT_A_PERMISSION"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtil.checkPermissions(Manifest.permission.CAMERA));

        // Several permissions go in one string, separated by semicolons.
        String asked = Manifest.permission.CAMERA + ";" + Manifest.permission.RECORD_AUDIO + ";"
                + Manifest.permission.READ_CONTACTS + ";" + Manifest.permission.WRITE_CONTACTS;
        // CAMERA was granted above, so the call returns false and requests only the other three,
        // with request code 1.
        assertFalse(PermissionUtil.checkPermissionsForReason(asked));
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Cleared so that later getNextStartedActivity calls see only what the dialog buttons
        // start.
        shadowOf(game).clearNextStartedActivities();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS), Arrays.asList(request.requestedPermissions));

        int denied = PackageManager.PERMISSION_DENIED;
        // A result for request code 2 is ignored and shows no dialog.
        game.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{denied, denied, denied});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // For code 1 with all denied, a dialog lists the denied permissions under a title line.
        game.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{denied, denied, denied});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.startsWith(app.getString(R.string.permission_title) + "\n"));
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one counts matches; one
        // match gives 2 pieces, so both contacts permissions produce a single contacts line.
        assertEquals(1, message.split("- " + app.getString(R.string.permission_contacts), -1).length - 1);
        assertTrue(message.contains("- " + app.getString(R.string.permission_microphone) + "\n"));

        // The negative button closes the dialog and starts no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());

        game.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{denied, denied, denied});
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens this app's details page in the system settings.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void toastsShowTextOrAResource() {
        // toast takes either literal text or a string resource id.
        game.toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        game.toast(R.string.warning);
        assertEquals(app.getString(R.string.warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDefaultAccountAgentKeepsTheUid() {
        BaseAccountAgent account = game.getDefaultAccountAgent();
        Host.link(account, "AccountAgent", "{}");
        // setUid sends set_uid to Unity with the new uid.
        account.setUid("u1", "");
        assertEquals("u1", account.getUid(""));
        // callSetAndroidUid replaces the uid without sending set_uid, since only one set_uid u1
        // appears in the list.
        account.callSetAndroidUid("u2", "");
        assertEquals("u2", account.getUid(""));
        // sendLogout sends recvLogout, then clears the uid and sends set_uid with an empty uid.
        account.sendLogout("bye");
        assertEquals("", account.getUid(""));
        assertEquals(Arrays.asList("set_uid u1", "recvLogout bye", "set_uid "), Host.received("AccountAgent"));
    }
}
