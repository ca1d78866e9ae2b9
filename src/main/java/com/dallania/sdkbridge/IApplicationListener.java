/*
 * Six hooks, one per Application event: attach of the base context, create, configuration change,
 * low memory, trim memory with its level, and terminate.
 */
package com.dallania.sdkbridge;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Application events that BasePlayerApplication forwards to each CustomApplication module.
 */
public interface IApplicationListener {
    void onProxyAttachBaseContext(Context base);

    void onProxyCreate(Context app);

    void onProxyConfigurationChanged(Configuration newConfig);

    void onProxyLowMemory();

    void onProxyTrimMemory(int level);

    void onProxyTerminate();
}
