/*
 * Reads device identifiers for the caller: a system settings value, the advertising ID with its
 * limit-tracking flag, and the OAID with its limited flag. The settings value is cached in a
 * shared static field. The four ID and flag getters reload their store on every call. When no
 * record exists they fall back to an empty string or false, and they log through the project
 * logger before returning a stored value.
 */
package com.tornerel.tax.c.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.core.common.DeviceCache;
import com.tornerel.tax.core.common.adid.AdIdStore;
import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.util.oaid.OaidInfo;
import com.tornerel.tax.util.oaid.OaidStore;
import com.tornerel.tax.util.adid.AdIdInfo;

public class DeviceInfo implements DeviceInfoProvider {
    public String getSettingsValue(Context context) {
        // The lookup runs only while the shared cache is empty. A null or empty result leaves it
        // empty, so the next call queries the content resolver again.
        if (TextUtils.isEmpty(DeviceCache.settingsValue)) {
            DeviceCache.settingsValue = Settings.System
                    .getString(context.getContentResolver(),
                               Decryptor.decrypt(new byte[]{
                                   }, new byte[]{
                                     }));
            // Logs the value just read, under the shared cache tag.
            Log.d(DeviceCache.tag, 
            Decryptor.decrypt(new byte[]{
                  }, new byte[]{
                        }) 
                        + DeviceCache.settingsValue);
        }
        return DeviceCache.settingsValue;
    }

    public String getAdvertisingId(Context context) {
        // Loads on each call instead of caching. A null record or an empty ID yields an empty
        // string, never null.
        AdIdInfo info = AdIdStore.load(context);
        if (info != null && !TextUtils.isEmpty(info.advertisingId)) {
            LogUtil.d(
                    Decryptor.decrypt(new byte[]{
                          
                    },
                            new byte[]{
                                          }),
                    Decryptor.decrypt(new byte[]{
                          },
                                      new byte[]{
                                
                    }));
            return info.advertisingId;
        }
        return "";
    }

    public boolean isLimitAdTracking(Context context) {
        AdIdInfo info = AdIdStore.load(context);
        // Unlike getAdvertisingId, any loaded record supplies the flag even if its ID is empty.
        // With no record the result is false, the same value an unrestricted device gives.
        if (info != null) {
            LogUtil.d(
                    Decryptor.decrypt(new byte[]{
                          
                },
                                    new byte[]{
                          20,
                          23
            }),
                    Decryptor.decrypt(new byte[]{
                          },
                                      new byte[]{
                        
                    }));
            return info.limitAdTracking;
        }
        return false;
    }

    public String getOaid(Context context) {
        // Same pattern as getAdvertisingId but against the OAID store: a null record or an empty
        // OAID yields an empty string.
        OaidInfo info = OaidStore.load(context);
        if (info != null && !TextUtils.isEmpty(info.oaid)) {
            LogUtil.d(
                    Decryptor.decrypt(new byte[]{
                          
                },
                                    new byte[]{
                          -97,
                          77
            }),
                    Decryptor.decrypt(new byte[]{
                          },
                                      new byte[]{
                        
                    }));
            return info.oaid;
        }
        return "";
    }

    public boolean isOaidLimited(Context context) {
        // Any loaded OAID record supplies the flag. A missing record reports false,
        // indistinguishable from not limited.
        OaidInfo info = OaidStore.load(context);
        if (info != null) {
            LogUtil.d(
                    Decryptor.decrypt(new byte[]{
                          
                    },
                            new byte[]{
                                          
                }),
                    Decryptor.decrypt(new byte[]{
                          
                },
                                      new byte[]{
                                -105,
                                114
                    }));
            return info.limited;
        }
        return false;
    }
}
