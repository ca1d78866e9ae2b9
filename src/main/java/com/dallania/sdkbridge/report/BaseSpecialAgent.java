package com.dallania.sdkbridge.report;

import com.dallania.sdkbridge.AndroidAgent;
import com.dallania.sdkbridge.config.SdkConfig;

/**
 * Base for special agents: exit dialog, role events, review and customer service. The channel id
 * and tag come from the SDK config.
 */
public abstract class BaseSpecialAgent extends AndroidAgent {

    public void callShowExitDialog() {
    }

    public void callCreateRole() {
    }

    public void callEnterGame() {
    }

    public void callEnterServer() {
    }

    public void callRoleLevelUp() {
    }

    public void callPrivacyAgree() {
    }

    public void callReview() {
    }

    public void callCustomerService(String openId) {
    }

    public String callGetChannelId() {
        return SdkConfig.getInstance().distroId;
    }

    public String callGetChannelTag() {
        return SdkConfig.getInstance().channelType;
    }
}
