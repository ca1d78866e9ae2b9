/*
 * Launch activity that prepares SDK configuration before the privacy SDK's own activity logic
 * runs, then hands off to BasePlayerActivity. onCreate loads SdkConfig and sets the log flag, the
 * PDns flag and the skip-privacy flag. It does this before calling super.onCreate, so the flags
 * are already in place when the parent's onCreate runs. init later gathers the game id, distro id,
 * URL and version from the same config and passes them to PrivacySDK.init.
 */
package com.dallania.sdkbridge.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallania.privacy.PrivacySDK;
import com.dallania.privacy.SDKPrivacyActivity;
import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.config.SdkConfig;
import com.dallania.sdkbridge.util.LogUtil;
import com.dallania.sdkbridge.util.NativeUtil;

public class BasePrivacyActivity extends SDKPrivacyActivity {
    final String TAG = "privacy";

    public boolean usePDns = false;

    private boolean isOpenLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //提前读取配置信息
        SdkConfig.getInstance().load(BasePrivacyActivity.this);
        isOpenLog = LogUtil.ReadLogConfig(BasePrivacyActivity.this);
        // Only the text "true", in any letter case, turns PDns on; any other value leaves it
        // false.
        if (SdkConfig.getInstance().usePDns.equalsIgnoreCase("true")) {
            usePDns = true;
        }
        LogUtil.LogError("privacy", "PDns的开关设置为："+usePDns);

        PrivacySDK.getInstance().isOpenLog(isOpenLog);
        String closePrivacy = SdkConfig.getInstance().preReadParam("closePrivacy", this);
        // Privacy is skipped if the config disables it or if the pre-read "closePrivacy" parameter
        // is "true". Otherwise skipPrivacy keeps whatever value PrivacySDK already had.
        if (!SdkConfig.getInstance().usePrivacy || closePrivacy.equalsIgnoreCase("true")) {
            PrivacySDK.getInstance().skipPrivacy = true;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void enterActivity() {
        // finish removes this launch screen from the back stack, and overridePendingTransition(0,
        // 0) turns off the switch animation.
        startActivity(new Intent(this, BasePlayerActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * @Description: 初始化隐私SDK
     */
    @Override
    public void init() {
        //初始化提交信息
        String gameId = SdkConfig.getInstance().gameId;
        String distroId = SdkConfig.getInstance().distroId;
        String url = SdkConfig.getInstance().preReadParam("privacyUrl", BasePrivacyActivity.this);
        String version = SdkConfig.getInstance().version;

        // An empty configured version falls back to the APK versionName, which is itself "" if the
        // package lookup fails.
        if (TextUtils.isEmpty(version)) {
            version = NativeUtil.getApkVersion(this);
        }
        // getGameVersion also runs CompareApkVersion, so this log line can update the stored
        // "apk_version" and clear "game_version".
        LogUtil.LogError(TAG, "隐私请求的版本号为：" + NativeUtil.getGameVersion(this));
        PrivacySDK.getInstance().init(BasePrivacyActivity.this, url, gameId, distroId, version,usePDns);
    }

    public String getChannelId() {
        return "renvitix";
    }
}
