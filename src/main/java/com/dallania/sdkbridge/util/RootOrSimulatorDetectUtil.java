/*
 * Gives best-effort checks of the runtime environment for the Unity side: whether the device looks
 * like an emulator, whether it looks rooted, and whether it runs HarmonyOS. Each check catches
 * every exception and reports false, and IsEmulator calls isHarmony to overrule its own verdict.
 * All three read from UnityPlayer.currentActivity, so they are meant to run once the Unity
 * activity exists.
 */
package com.dallania.sdkbridge.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dallania.sdkbridge.BasePlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class RootOrSimulatorDetectUtil {
    private static final String TAG = "RootOrSimulatorDetect";

    public static boolean IsEmulator()
    {
        try {
            String radioVersion = Build.getRadioVersion();
            Log.i(TAG, "RadioVersion: " + radioVersion);
            if (radioVersion == null || radioVersion.isEmpty() || radioVersion.equals("1.0.0.0"))
            {
                // 模拟器环境
            }
            else
            {
                return false;
            }

            // A dial intent for a dummy number; if no app can resolve it, the last term of the
            // check below marks the device as an emulator.
            Intent intent = new Intent();
            intent.setData(Uri.parse("tel:123456"));
            intent.setAction(Intent.ACTION_DIAL);

            boolean canResolveIntent = intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null;

            // A single match among the build fields, the network operator name or the dial test is
            // enough to make the result true.
            boolean result = Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.toLowerCase().contains("vbox")
                    || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("MuMu")
                    || Build.MODEL.contains("virtual")
                    || Build.SERIAL.equalsIgnoreCase("android")
                    || Build.MANUFACTURER.contains("Genymotion")

                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT)
                    || ((TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName()
                    .toLowerCase()
                    .equals("android")
                    || !canResolveIntent;
            // 如果运行在鸿蒙系统上，则不视为模拟器
            boolean isHarmonyOs = isHarmony();
            // HarmonyOS overrides every match above.
            if (isHarmonyOs) {
                result = false;
            }
            Log.i(TAG, result
                + "|||"
                + "canResolveIntent:"
                + canResolveIntent
                + "\n|||"
                + "Build.FINGERPRINT："
                + Build.FINGERPRINT
                + "\n|||"
                + "Build.MODEL："
                + Build.MODEL
                + "\n|||"
                + "Build.SERIAL:"
                + Build.SERIAL
                + "\n|||"
                + "Build.MANUFACTURER："
                + Build.MANUFACTURER
                + "\n|||"
                + "Build.BRAND:"
                + Build.BRAND
                + "\n|||"
                + "Build.DEVICE:"
                + Build.DEVICE
                + "\n|||"
                + "Build.PRODUCT："
                + Build.PRODUCT
                + "\n|||"
                + "getSystemService:"
                + ((TelephonyManager) UnityPlayer.currentActivity.getSystemService(
                    Context.TELEPHONY_SERVICE))
                    .getNetworkOperatorName()
                + "\n"
                + " isHarmony: "
                + isHarmonyOs);

            return result;
        }
        catch(Exception e){
            // Any exception thrown above gives false.
            Log.i(TAG, "IsEmulator: " + e);
        }
        return false;
    }

    //It's recognized that there is always the words "test-keys" in their Build.TAGS when they enable the root.
    //single judgment does not precise  double Judgment
    public static boolean IsRooted() {
        try {
            // True on sdk products, or when getAndroidID returns null while an activity exists.
            // This flag switches off the test-keys and su-file checks, but not the Superuser.apk
            // check.
            boolean isSdkOrNoAndroidId =
                    ("sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT));
            if (UnityPlayer.currentActivity != null)
                isSdkOrNoAndroidId = (isSdkOrNoAndroidId | (BasePlayerActivity.getAndroidID() == null));
            String buildTags = Build.TAGS;
            // Example: Build.TAGS "release-keys" falls through, while "test-keys" returns true
            // unless the flag above is set.
            if (!isSdkOrNoAndroidId && buildTags != null && buildTags.contains("test-keys")) {
                Log.i(TAG, "IsRooted buildTags: " + buildTags);
                return true;
            }
            File rShell = new File("/system/app/Superuser.apk");
            if (rShell.exists()) {
                Log.i(TAG, "IsRooted Superuser exist");
                return true;
            }
            File suExist = new File("/system/xbin/su");//可能存在 su路径
            Log.i(TAG, "IsRooted xbin/su exist " + suExist.exists());
            // Only the su binary under /system/xbin is checked here.
            return !isSdkOrNoAndroidId && suExist.exists();
        }
        catch(Exception e){
            Log.i(TAG, "IsRooted: " + e);
        }
        return false;
    }

    /**
     * Reads the system string resource config_os_brand. If the resource does not exist,
     * getIdentifier returns 0, getString throws and the result stays false.
     */
    public static boolean isHarmony() {
        boolean isHarmony = false;
        try {
            int id = Resources.getSystem().getIdentifier("config_os_brand",
                "string", "android");
            isHarmony = UnityPlayer.currentActivity.getString(id).equals("harmony");
        } catch (Exception e) {
        }
        return isHarmony;
    }

}
