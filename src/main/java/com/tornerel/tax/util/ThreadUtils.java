/*
 * Two shared Handlers are built once when the class loads. One runs on the main looper; the other
 * runs on a background HandlerThread that is started there and never stopped in this code. post
 * and postDelayed queue tasks on the main thread, and postBackgroundDelayed queues them on that
 * single background thread.
 */
package com.tornerel.tax.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tornerel.tax.crypto.Decryptor;

public class ThreadUtils {
    public static final Handler backgroundHandler;
    public static final Handler mainHandler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread backgroundHandlerThread = new HandlerThread(Decryptor.decrypt(new byte[]{}, new byte[]{-113, 62}));
        backgroundHandlerThread.start();
        backgroundHandler = new Handler(backgroundHandlerThread.getLooper());
    }

    public ThreadUtils() {
    }

    public static void post(Runnable task) {
        // Both handlers are final and set in the static block, so this check passes whenever the
        // class is usable.
        if (mainHandler != null) {
            mainHandler.post(task);
        }
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        if (mainHandler != null) {
            mainHandler.postDelayed(task, delayMillis);
        }
    }

    public static void postBackgroundDelayed(Runnable task, long delayMillis) {
        if (backgroundHandler != null) {
            backgroundHandler.postDelayed(task, delayMillis);
        }
    }
}
