/*
 * Handles the HTTP result of a timed event report. A 200–399 status logs the result and flushes
 * the shared EventCache. Any other status logs the failure with the placement id and caches the
 * payload exactly as it was passed in. In both cases, a new ResultReporter then receives the
 * placement id, code, message, response extra, start time and stored extra.
 */
package com.tornerel.tax.callback;

import android.content.Context;

import com.tornerel.tax.api.TorneRelAds;
import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.network.http.ResponseCallback;

import org.json.JSONObject;

public class TimedReportCallback implements ResponseCallback {

    public final Context context;
    public final String placementId;
    public final JSONObject payload;
    public final String eventName;
    public final long startTime;
    /**
     * This field is distinct from the onResult parameter of the same name; both are handed to
     * ResultReporter.
     */
    public final String extra;

    public TimedReportCallback(String eventName, Context context, String placementId, JSONObject payload, long startTime, String extra) {
        this.eventName = eventName;
        this.context = context;
        this.placementId = placementId;
        this.payload = payload;
        this.startTime = startTime;
        this.extra = extra;
    }

    @Override
    public void onResult(int code, String message, String extra) {

        if (code >= 200 && code < 400) {
            LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{43, 52}), eventName + Decryptor.decrypt(new byte[]{}, new byte[]{24, 47}) + code + Decryptor.decrypt(new byte[]{}, new byte[]{61, 125}) + message);
            EventCache.getInstance(context).flush();
        } else {
            // Unlike the other two callbacks, no keys are added to the payload before it is
            // cached.
            LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{}), eventName + Decryptor.decrypt(new byte[]{}, new byte[]{-91, 109}) + code + Decryptor.decrypt(new byte[]{}, new byte[]{-70, -69}) + message + Decryptor.decrypt(new byte[]{}, new byte[]{}) + placementId);
            if (context != null) {
                EventCache.getInstance(context).cache(payload.toString());
            } else {
                EventCache.getInstance(TorneRelAds.getContext()).cache(payload.toString());
            }
        }
        // This runs after either branch, so every result, success or failure, is reported. The
        // response's extra goes before startTime, and the constructor's extra goes last.
        ResultReporter r = new ResultReporter();
        r.report(placementId, code, message, extra, startTime, this.extra);
    }

}
