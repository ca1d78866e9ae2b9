/*
 * Runnable that loads the advertising ID and OAID stores for a context; the constructor keeps only
 * the context and drops the device argument.
 */
package com.tornerel.tax.c.device;

import android.content.Context;

import com.tornerel.tax.core.common.adid.AdIdStore;
import com.tornerel.tax.util.oaid.OaidStore;

public class DeviceInfoLoader implements Runnable {
    public DeviceInfoLoader(DeviceInfo device, Context context) {

        this.context = context;
    }

    public final Context context;

    @Override
    public void run() {
        AdIdStore.load(context);
        OaidStore.load(context);
    }
}
