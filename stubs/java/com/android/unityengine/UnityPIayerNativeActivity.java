/*
 * Stand-in for an outside library that can't be had here: Init does nothing.
 */
package com.android.unityengine;

import android.app.Activity;

public class UnityPIayerNativeActivity {
    public static void Init(Activity activity) {
    }
}
