/*
 * Stand-in for the Unity engine's UnityPlayer view, which only Unity's own build provides.
 * UnitySendMessage logs what Unity would receive under the tag "UnitySendMessage" as
 * "gameObject method param", so runs and tests can read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String MESSAGE_TAG = "UnitySendMessage";
    public static Activity currentActivity;

    public UnityPlayer(ContextWrapper context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        addPhoneCallListener();
    }

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i(MESSAGE_TAG, gameObject + " " + method + " " + param);
    }

    protected String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        return String.valueOf(clip.getItemAt(0).coerceToText(getContext()));
    }

    protected void addPhoneCallListener() {
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(new PhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void hidePreservedContent() {
        Log.i("Unity", "hidePreservedContent");
    }
}
