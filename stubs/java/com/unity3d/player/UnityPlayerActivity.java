/*
 * Stand-in for Unity's UnityPlayerActivity. It plays the game's exported activity, which creates
 * the game's player, a BaseUnityPlayer, and shows it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.dallania.sdkbridge.BaseUnityPlayer;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new BaseUnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
