/*
 * A process-wide singleton wrapping Android SharedPreferences for string and long values. Most
 * methods use the fixed PREFS_NAME file, while the File variants take the file name from the
 * caller. Each read and write goes through the application context under one instance lock. Any
 * exception is swallowed, so writes fail silently and reads fall back to "" or 0.
 */
package com.tornerel.tax.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornerel.tax.crypto.Decryptor;

public class SharedPrefs {
    public static final String PREFS_NAME = Decryptor.decrypt(new byte[]{}, new byte[]{-20, 109});
    /**
     * volatile lets the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    public static volatile SharedPrefs instance;
    /**
     * The lock is shared by every method, so reads and writes made through this object never
     * overlap.
     */
    public Object lock = new Object();

    static {
        Decryptor.decrypt(new byte[]{}, new byte[]{});
        Decryptor.decrypt(new byte[]{}, new byte[]{-124, 99});
        Decryptor.decrypt(new byte[]{}, new byte[]{});
        Decryptor.decrypt(new byte[]{}, new byte[]{});
        Decryptor.decrypt(new byte[]{}, new byte[]{});
        Decryptor.decrypt(new byte[]{}, new byte[]{});
        Decryptor.decrypt(new byte[]{}, new byte[]{});
    }

    public static SharedPrefs getInstance() {
        if (instance == null) {
            synchronized (SharedPrefs.class) {
                if (instance == null) {
                    instance = new SharedPrefs();
                }
            }
        }
        return instance;
    }

    public void putString(Context context, String key, String value) {
        try {
            synchronized (this.lock) {
                // Mode 0 is MODE_PRIVATE, and a null context throws here and is swallowed by the
                // outer catch.
                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0).edit();
                editor.putString(key, value);
                // commit writes before returning and blocks the calling thread while it does; its
                // boolean result is ignored.
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    public String getString(Context context, String key) {
        try {
            synchronized (this.lock) {
                SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
                // A missing key and a failure both return "", so callers cannot tell the two
                // apart.
                return sp.getString(key, "");
            }
        } catch (Exception e) {
            return "";
        }
    }

    public void putStringInFile(Context context, String file, String key, String value) {
        try {
            synchronized (this.lock) {
                // The same as putString, except that the preferences file is named by the caller
                // instead of PREFS_NAME.
                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(file, 0).edit();
                editor.putString(key, value);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    public String getStringFromFile(Context context, String file, String key) {
        try {
            synchronized (this.lock) {
                SharedPreferences sp = context.getApplicationContext().getSharedPreferences(file, 0);
                return sp.getString(key, "");
            }
        } catch (Exception e) {
            return "";
        }
    }

    public void putLong(Context context, String key, long value) {
        try {
            synchronized (this.lock) {
                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0).edit();
                editor.putLong(key, value);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    public long getLong(Context context, String key) {
        try {
            synchronized (this.lock) {
                SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
                // A missing key and a failure both give 0.
                return sp.getLong(key, 0);
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
