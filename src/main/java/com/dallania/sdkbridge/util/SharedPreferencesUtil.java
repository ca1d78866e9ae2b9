/*
 * Stores and reads single string values in a private SharedPreferences file named by table. A read
 * returns null for an absent key; a save updates memory at once and writes to disk in the
 * background.
 */
package com.dallania.sdkbridge.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    static public String getSharedPreferences(Context context, String table, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(table, Context.MODE_PRIVATE); // XML文件名，不是路径
        return sharedPreferences.getString(key, null);
    }

    static public void saveSharedPreferences(Context context, String table, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(table, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, value).apply();
    }
}
