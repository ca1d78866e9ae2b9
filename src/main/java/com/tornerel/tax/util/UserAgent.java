/*
 * Caches the WebView default user agent for the whole process, falling back to a system property
 * value when WebSettings throws.
 */
package com.tornerel.tax.util;

import android.content.Context;
import android.webkit.WebSettings;

import com.tornerel.tax.crypto.Decryptor;

public class UserAgent {
    public static String userAgent;
    public static String systemUserAgent = System.getProperty(Decryptor.decrypt(new byte[]{}, new byte[]{-125, -28}));

    public static String getUserAgent(Context context) {
        // Only the first call that produces a non-null value sets the cache, and later calls
        // return it even for a different context.
        if (userAgent == null) {
            synchronized (UserAgent.class) {
                if (userAgent == null) {
                    try {
                        userAgent = WebSettings.getDefaultUserAgent(context);
                    } catch (Exception e) {
                        // If the fallback is also null, the field stays null and the next call
                        // tries again.
                        userAgent = systemUserAgent;
                    }
                }
            }
        }
        return userAgent;
    }
}
