/*
 * Uncaught exceptions are turned into a JSON event and sent through SdkCore's event reporter, then
 * handed to whatever default handler existed when this object was built. The report text holds the
 * thread name, the exception message and stack frames. The frames come from the cause when one
 * exists, and otherwise from the exception itself.
 */
package com.tornerel.tax.util;

import com.tornerel.tax.core.SdkCore;
import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.log.LogUtil;

import org.json.JSONObject;

// Reports uncaught exceptions, then passes them on to the previous default handler.
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    public static CrashReporter instance;
    /**
     * The field is read at construction, so installing this object as the default handler
     * afterwards keeps the earlier handler here rather than itself, and each crash is forwarded to
     * it once.
     */
    public Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogUtil.d(Decryptor.decrypt(new byte[]{}, new byte[]{}), Decryptor.decrypt(new byte[]{}, new byte[]{}));
        if (e != null) {
            String message = e.getMessage();
            String details = t.getName() + Decryptor.decrypt(new byte[]{}, new byte[]{-29, 115}) + message;
            Throwable cause = e.getCause();
            // When a cause is present, only the cause's frames are appended, and the outer
            // exception's own frames are left out.
            if (cause != null) {
                for (StackTraceElement element : cause.getStackTrace()) {
                    details = details + Decryptor.decrypt(new byte[]{}, new byte[]{-70, -16}) + element.toString();
                }
            } else {
                for (StackTraceElement element : e.getStackTrace()) {
                    details = details + Decryptor.decrypt(new byte[]{}, new byte[]{-66, -47}) + element.toString();
                }
            }
            JSONObject crashJson = new JSONObject();
            // Any exception while building or reporting the JSON is swallowed, so the hand-off to
            // the previous handler below still runs.
            try {
                crashJson.put(Decryptor.decrypt(new byte[]{}, new byte[]{-92, -91}), Decryptor.decrypt(new byte[]{}, new byte[]{25, -12}));
                crashJson.put(Decryptor.decrypt(new byte[]{}, new byte[]{35, 116}), details);
                crashJson.put(Decryptor.decrypt(new byte[]{}, new byte[]{-41, -56}), System.currentTimeMillis());
                SdkCore.getInstance().eventReporter.report(crashJson);
            } catch (Exception jsonException) {
            }
        }
        // This runs even when e is null, in which case nothing was reported.
        if (this.defaultUEH != null) {
            this.defaultUEH.uncaughtException(t, e);
        }
    }
}
