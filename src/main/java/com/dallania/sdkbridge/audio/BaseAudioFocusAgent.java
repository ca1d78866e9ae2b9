/*
 * Requests and releases music-stream audio focus through AudioManager and reports focus changes as
 * strings to BasePlayerActivity.sendMessage under recvAudioFocusResult. callRequestAudioFocus runs
 * callInitAudioFocusAgent lazily while audioManager is null. Focus changes reach the listener,
 * which posts them to a Handler with the change as the message's what, and the Handler maps them
 * to result strings.
 */
package com.dallania.sdkbridge.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.util.LogUtil;
import com.unity3d.player.UnityPlayer;

public class BaseAudioFocusAgent implements IAudioFocusAgent {
    public static final String TAG = "AudioTest";
    private AudioManager audioManager;
    public AudioManager.OnAudioFocusChangeListener aduioChangeListener;

    @Override
    public void callInitAudioFocusAgent() {
        // Needs UnityPlayer.currentActivity to be set when this runs.
        audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);

        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The strings equal the numeric values of the matching AudioManager constants.
                    // Exclusive transient gain is reported as "4" followed by "-2", the
                    // transient-loss value, and codes not listed here send nothing.
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                        onAudioFocusResult("4");
                        onAudioFocusResult("-2");
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        onAudioFocusResult("1");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        onAudioFocusResult("-1");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        onAudioFocusResult("-2");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        onAudioFocusResult("-3");
                        break;
                }
                super.handleMessage(msg);
            }
        };
        aduioChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                // Handling moves onto the looper of the thread that called
                // callInitAudioFocusAgent, not the thread delivering the callback.
                mHandler.sendEmptyMessage(focusChange);

            }
        };

    }

    @Override
    public boolean callRequestAudioFocus() {
        if (audioManager == null) {
            callInitAudioFocusAgent();
        }
        int result = audioManager.requestAudioFocus(aduioChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only AUDIOFOCUS_REQUEST_GRANTED gives true; any other result gives false.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void callAbandonAudioFocus() {
        // Before any initialization there is no listener to abandon, so it returns.
        if (audioManager == null) {
            return;
        }
        audioManager.abandonAudioFocus(aduioChangeListener);
    }

    @Override
    public BaseAudioFocusAgent getAudioFocusAgent() {
        return this;
    }

    @Override
    public void onAudioFocusResult(String result) {
        LogUtil.Log(TAG, "onAudioFocusResult + " + result);
        BasePlayerActivity.sendMessage("recvAudioFocusResult", result);
    }
}
