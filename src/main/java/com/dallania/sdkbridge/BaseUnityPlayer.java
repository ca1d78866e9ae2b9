package com.dallania.sdkbridge;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

/**
 * UnityPlayer subclass that turns off clipboard reading and phone call listening.
 */
public class BaseUnityPlayer extends UnityPlayer {
    public BaseUnityPlayer(ContextWrapper contextWrapper) {
        super(contextWrapper);
    }

    @Override
    protected String getClipboardText() {
        // Unity always sees an empty clipboard.
        return "";
    }

    @Override
    protected void addPhoneCallListener() {
        // Intentionally empty: skips the phone call listener registration of UnityPlayer
    }

    public void hidePreservedContent() {
        try {
            // This is the direct parent of the runtime class, which is UnityPlayer only when this
            // exact class is instantiated. Failures are only logged.
            Class superClass = this.getClass().getSuperclass();

            // the parent implementation is not accessible, so it is invoked via reflection
            Method method = superClass.getDeclaredMethod(
                    "hidePreservedContent");
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
