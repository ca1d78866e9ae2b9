/*
 * Base for ad agents: subclasses implement loading, readiness checks, showing and scenario entry
 * per ad tag. They report ad events through the send* methods, which forward the tag under a recv*
 * message name via the inherited sendMessage. callSyncAdConfigs is an optional hook that does
 * nothing by default.
 */
package com.dallania.sdkbridge.ad;

import android.util.ArrayMap;

import com.dallania.sdkbridge.AndroidAgent;

public abstract class BaseAdAgent extends AndroidAgent {
    /**
     * Static, so one map is shared by every ad agent instance.
     */
    public static ArrayMap<String, String> adMap = new ArrayMap();

    /**
     * Tag values that callers can pass as adTag, one for each of the four ad kinds.
     */
    public static final String AD_SPLASH = "Splash";
    public static final String AD_BANNER = "Banner";
    public static final String AD_INTERSTITIAL = "Interstitial";
    public static final String AD_VIDEO = "RewardVideo";

    public void sendAdClick(String adTag) {
        this.sendMessage("recvAdClick", adTag);
    }

    public void sendAdShow(String adTag) {
        this.sendMessage("recvAdShow", adTag);
    }

    public void sendAdClose(String adTag) {
        this.sendMessage("recvAdClose", adTag);
    }

    public void sendAdFail(String adTag) {
        this.sendMessage("recvAdFail", adTag);
    }

    public void sendAdComplete(String adTag) {
        this.sendMessage("recvAdComplete", adTag);
    }

    public abstract void callLoadAd(String adTag, String extra);

    public abstract void callLoadAllAd(String extra);

    public void callSyncAdConfigs(String adConfigList) {
    }

    public abstract boolean callIsAdReady(String adTag, String extra);

    public abstract void callShowAd(String adTag, String extra);

    public abstract void callEntryAdScenario(String adTag, String extra);

    public abstract void callSetAdPersonalized(boolean personalized);
}
