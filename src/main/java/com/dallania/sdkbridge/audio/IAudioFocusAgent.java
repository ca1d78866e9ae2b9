/*
 * Audio focus operations: init, request with a boolean outcome, abandon, and a string result
 * callback.
 */
package com.dallania.sdkbridge.audio;

public interface IAudioFocusAgent {
    void callInitAudioFocusAgent();

    boolean callRequestAudioFocus();

    void callAbandonAudioFocus();

    BaseAudioFocusAgent getAudioFocusAgent();

    void onAudioFocusResult(String result);
}
