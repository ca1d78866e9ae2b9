/*
 * Each hook takes the same parameters as the Activity callback it is named after and returns void,
 * so an override can observe an event but cannot change the activity's result, such as consuming a
 * touch.
 */
package com.dallania.sdkbridge;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Activity events that BasePlayerActivity forwards to an agent. Every method is empty; an agent
 * overrides the ones it needs.
 */
public class LifeCycleCallback {
    /**
     * Public and never assigned in this class, so it stays null until its owner sets it.
     */
    public AndroidAgent agent;

    public void dispatchTouchEvent(MotionEvent ev) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAttachedToWindow() {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onPause() {
    }

    /**
     * permissions and grantResults are parallel arrays, index for index.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onRestart() {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
