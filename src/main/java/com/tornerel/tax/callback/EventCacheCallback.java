/*
 * Handles the HTTP result of sending one event. A status from 200 to 399 counts as success and
 * flushes the shared EventCache. Any other status logs the failure, adds the placement id and one
 * more fixed field to the JSON payload, and stores the payload string in EventCache.
 */
package com.tornerel.tax.callback;

import android.content.Context;

import com.tornerel.tax.api.TorneRelAds;
import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.network.http.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCacheCallback implements ResponseCallback {

    public final String eventName;
    public final Context context;
    public final String placementId;
    public final JSONObject payload;

    public EventCacheCallback(String eventName, Context context, String placementId, JSONObject payload) {
        this.eventName = eventName;
        this.context = context;
        this.placementId = placementId;
        this.payload = payload;
    }

    @Override
    public void onResult(int code, String message, String extra) {
        // The 2xx and 3xx codes count as success: 302 leads to a flush, while 404 or 500 leads to
        // caching.
        if (code >= 200 && code < 400) {
            LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{}), eventName + Decryptor.decrypt(new byte[]{}, new byte[]{}) + code + Decryptor.decrypt(new byte[]{}, new byte[]{50, 108}) + message);
            EventCache.getInstance(context).flush();
        } else {
            LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{}), eventName + Decryptor.decrypt(new byte[]{}, new byte[]{-55, -7}) + code + Decryptor.decrypt(new byte[]{}, new byte[]{-116, 54}) + message + Decryptor.decrypt(new byte[]{}, new byte[]{-44, 91}) + placementId);
            try {
                // The payload is changed in place, so the caller's JSONObject also carries these
                // keys afterwards. If a put fails, only the stack trace is printed, and the
                // payload is still cached with whatever keys were already added.
                payload.put(Decryptor.decrypt(new byte[]{}, new byte[]{-19, 55}), placementId);
                payload.put(Decryptor.decrypt(new byte[]{}, new byte[]{-23, 45}), Decryptor.decrypt(new byte[]{}, new byte[]{-51, 86}));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When no context was passed in, the SDK-wide context from TorneRelAds is used to open
            // the cache instead.
            if (context != null) {
                EventCache.getInstance(context).cache(payload.toString());
            } else {
                EventCache.getInstance(TorneRelAds.getContext()).cache(payload.toString());
            }
        }
    }
}
