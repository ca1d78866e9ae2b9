/*
 * Stores values in the private sdk_data preferences file, choosing the Boolean or String accessor
 * from the runtime type of the value or of the default.
 */
package com.dallania.sdkbridge.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String and Boolean values in one SharedPreferences file.
 */
public class SPUtil {
    private static final String FILE_NAME = "sdk_data";

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything that is not a Boolean is cast to String, so callers must pass a String or
            // null.
            editor.putString(key, (String) value);
        }
        // apply() writes to disk in the background, but a get right after already sees the new
        // value.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        return sp.getString(key, (String) defaultValue);
    }
}
