/*
 * Handles the server's answer to a reward check for a rewarded ad. On a 200–399 status, the
 * response's extra string is read as JSON, and the ad's listener gets onAdReward only when its
 * is_valid flag is true. An empty body, a body that isn't JSON, or a false flag all give
 * onAdRewardFailed, and the cache is flushed afterwards. Any other status fires onAdRewardFailed,
 * writes this.extra and a fixed field into the payload, and caches it.
 */
package com.tornerel.tax.callback;

import android.content.Context;
import android.text.TextUtils;

import com.tornerel.tax.ad.AdRewardListener;
import com.tornerel.tax.api.TorneRelAds;
import com.tornerel.tax.crypto.Decryptor;
import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.network.http.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVerifyCallback implements ResponseCallback {

    public final String eventName;
    public final EventTracker.RewardListener rewardListener;
    public final Context context;
    public final String extra;
    public final JSONObject payload;

    public RewardVerifyCallback(String eventName, EventTracker.RewardListener rewardListener, Context context, String extra, JSONObject payload) {
        this.eventName = eventName;
        this.rewardListener = rewardListener;
        this.context = context;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public void onResult(int code, String message, String extra) {
        if (code >= 200 && code < 400) {
            LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{-115, 6}), eventName + Decryptor.decrypt(new byte[]{}, new byte[]{}) + code + Decryptor.decrypt(new byte[]{}, new byte[]{-41, -22}) + message);
            if (rewardListener != null) {
                // The cast requires every RewardListener handed to this callback to be an
                // AdRewardListener; any other implementation throws ClassCastException here.
                AdRewardListener adRewardListener = (AdRewardListener) rewardListener;
                // Here extra is the onResult parameter, the response body, which shadows the field
                // of the same name. The field is read as this.extra in the failure branch.
                if (!TextUtils.isEmpty(extra)) {
                    try {
                        // optBoolean returns false when is_valid is absent or can't be read as a
                        // boolean, so a body of {} counts as a failed check.
                        if (new JSONObject(extra).optBoolean("is_valid")) {
                            adRewardListener.ad.listener.onAdReward();
                        } else {
                            adRewardListener.ad.listener.onAdRewardFailed();
                        }
                    } catch (JSONException e) {
                        // A body that isn't valid JSON is treated as a failed check instead of
                        // propagating the exception.
                        adRewardListener.ad.listener.onAdRewardFailed();
                        e.printStackTrace();
                    }
                } else {
                    adRewardListener.ad.listener.onAdRewardFailed();
                }
            }
            // The flush runs on every success status, whether or not the reward was valid and
            // whether or not a listener was set.
            EventCache.getInstance(context).flush();
        } else {
            LogUtil.iv(Decryptor.decrypt(new byte[]{}, new byte[]{-16, -10}), eventName + Decryptor.decrypt(new byte[]{}, new byte[]{}) + code + Decryptor.decrypt(new byte[]{}, new byte[]{-111, -65}) + message + Decryptor.decrypt(new byte[]{}, new byte[]{-96, 103}) + this.extra);
            // verify failed
            if (rewardListener != null) {
                ((AdRewardListener) rewardListener).ad.listener.onAdRewardFailed();
            }
            try {
                // The value stored is the extra given at construction, not the response body. It
                // is written into the caller's own payload object.
                payload.put(Decryptor.decrypt(new byte[]{}, new byte[]{53, -7}), this.extra);
                payload.put(Decryptor.decrypt(new byte[]{}, new byte[]{-58, 60}), Decryptor.decrypt(new byte[]{}, new byte[]{-46, -80}));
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
