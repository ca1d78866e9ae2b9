/*
 * Gates Android logging and debug toasts behind the static flag isShowLog, which SetDebug or
 * ReadLogConfig sets. Every output method checks the flag at the moment it is called.
 */
package com.dallania.sdkbridge.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dallania.sdkbridge.config.SdkConfig;
import com.unity3d.player.UnityPlayer;

public class LogUtil {
    public static boolean isShowLog = false;

    public static void SetDebug(boolean inDebug) {
        isShowLog = inDebug;
    }

    public static void Log(String TAG,String data) {
        if (isShowLog) {
            Log.i(TAG, data);
        }
    }

    public static boolean ReadLogConfig(Context activity) {
        // Putting the literal first makes a null "openLog" count as false. The debug tag alone
        // also enables logging. This overwrites any value SetDebug set earlier.
        isShowLog = "true".equalsIgnoreCase(SdkConfig.getInstance().preReadParam("openLog", activity)) || SdkConfig.getInstance().tags.contains("ShowDebugLog");
        if (isShowLog) {
            // Log checks the flag again, so this line appears only after isShowLog was set just
            // above.
            Log("Unity","Open LogUtil");
        }
        return isShowLog;
    }

    public static void LogError(String TAG,String data) {
        if (isShowLog) {
            Log.e(TAG, data);
        }
    }

    public static void LogAndToast(String TAG,final String data) {
        Log(TAG,data);

        //弹出一个测试toast,提醒是否开启了打印
        if (isShowLog) {
            // A Toast has to be shown on the UI thread, and this needs UnityPlayer.currentActivity
            // to be set.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(UnityPlayer.currentActivity, data, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
