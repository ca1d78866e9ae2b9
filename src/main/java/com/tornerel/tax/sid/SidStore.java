/*
 * Static helpers that read and write the last sid and its time through PrefsManager. Any exception
 * is logged and swallowed, so callers never see a failure. On error the getters return their
 * defaults, 0 for the time and an empty string for the sid.
 */
package com.tornerel.tax.sid;

import android.content.Context;

import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.util.PrefsManager;

public class SidStore {
    /**
     * A result of 0 can mean a read error as well as a stored 0.
     */
    public static long getLastSidTime(Context context) {
        long last = 0;
        try {
            last = PrefsManager.getInstance().getLong(context, PrefsManager.KEY_LAST_SID_TIME);
        } catch (Exception exception) {
            LogUtil.e("tornerel", "Get last sid time error", exception);
        }
        return last;
    }

    public static String getLastSid(Context context) {
        String last = "";
        try {
            last = PrefsManager.getInstance().getString(context, PrefsManager.KEY_LAST_SID);
        } catch (Exception exception) {
            LogUtil.e("tornerel", "Get last sid error", exception);
        }
        return last;
    }

    /**
     * A failed save is only logged; the caller is not told that the sid was not written.
     */
    public static void saveLastSid(Context context, String sid) {
        try {
            PrefsManager.getInstance().putString(context, PrefsManager.KEY_LAST_SID, sid);
        } catch (Exception exception) {
            LogUtil.e("tornerel", "Save last sid error", exception);
        }
    }

    /**
     * As with the sid, a failed time save is only logged.
     */
    public static void saveLastSidTime(Context context, long time) {
        try {
            PrefsManager.getInstance().putLong(context, PrefsManager.KEY_LAST_SID_TIME, time);
        } catch (Exception exception) {
            LogUtil.e("tornerel", "Save last sid time error", exception);
        }
    }
}
