/*
 * Base activity that starts the consent flow. onCreate hides the title, status and navigation
 * bars, loads privacy_activity, registers itself as the shared instance, runs init and then calls
 * PrivacySDK.getInstance().check(this). init and enterActivity are empty here, so they do work
 * only when a subclass overrides them; PrivacySDK calls enterActivity on the registered instance
 * once consent is settled.
 */
package com.dallania.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dallania.privacyagent.R;

public class SDKPrivacyActivity extends Activity {

    private static SDKPrivacyActivity mInstance;

    /**
     * Before onCreate runs this returns a plain constructed object, not a running activity;
     * onCreate replaces it with the live one.
     */
    public static synchronized SDKPrivacyActivity getInstance() {
        if (mInstance == null) {
            mInstance = new SDKPrivacyActivity();
        }
        return mInstance;
    }

    public void init() {
    }

    public void enterActivity() {

    }

    private void hideActionStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);//  去掉标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    protected void hideBottomStatusBar() {
        Window window = getWindow();
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(option);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so all window setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideActionStatusBar();
        hideBottomStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_activity);
        // Registering before check ensures that enterActivity calls from PrivacySDK reach this
        // running activity.
        mInstance = this;
        init();
        PrivacySDK.getInstance().check(this);
    }

}
