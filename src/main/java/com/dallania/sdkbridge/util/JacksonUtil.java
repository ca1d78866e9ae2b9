/*
 * Binds Unity's role JSON to UserInfo through one shared, preconfigured ObjectMapper.
 */
package com.dallania.sdkbridge.util;

import com.dallania.sdkbridge.config.UserInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtil {
    /**
     * Unknown properties are skipped instead of failing, so extra keys in the JSON still let the
     * five known fields bind; a configured ObjectMapper can be shared across threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Malformed JSON is logged and gives an empty UserInfo.
     */
    public static UserInfo userInfoDataBind(String json) {
        try {
            return mapper.readValue(json, UserInfo.class);
        } catch (Exception e) {
            LogUtil.LogError("JacksonUtil", "userInfoDataBind fail: " + e);
            return new UserInfo();
        }
    }
}
