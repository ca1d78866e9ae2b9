/*
 * Keeps track of app and game versions in shared preferences through SPUtil. CompareApkVersion
 * stores the current APK versionName under "apk_version". When that changes it clears
 * "game_version", so a game version saved under an older APK does not survive an update.
 * getGameVersion runs that check first and then falls back from the stored game version to the
 * config version and then to the stored APK version.
 */
package com.dallania.sdkbridge.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dallania.sdkbridge.config.SdkConfig;

public class NativeUtil {
    //版本记录的方法
    public static void CompareApkVersion(Context activity) {
        //比较当前保存的版本号,如果改变,就保存新的版本号
        String oldApkVersion = (String) SPUtil.get(activity, "apk_version", "");
        String apkVersion = getApkVersion(activity);
        // On first run the stored value is "", so for versionName "1.2" the code saves "1.2" and
        // clears "game_version".
        if (!oldApkVersion.equals(apkVersion)) {
            SPUtil.put(activity, "apk_version", apkVersion);
            //清空游戏版本号
            SPUtil.put(activity, "game_version", "");
        }
    }

    public static String getApkVersion(Context activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // "" on failure, so CompareApkVersion then stores "" as the APK version.
            return "";
        }
    }

    public static String getGameVersion(Context activity) {
        CompareApkVersion(activity);
        String gameVersion = (String) SPUtil.get(activity, "game_version", "");
        // Example: right after an update "game_version" is "". If the config version is also "",
        // the result is the just-saved APK version, such as "1.2".
        if ("".equals(gameVersion)) {
            gameVersion = SdkConfig.getInstance().version;
            if ("".equals(gameVersion)) {
                gameVersion = (String) SPUtil.get(activity, "apk_version", "");
            }
        }
        return gameVersion;
    }
}
