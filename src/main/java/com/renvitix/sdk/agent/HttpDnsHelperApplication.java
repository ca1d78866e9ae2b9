/*
 * Sets up the DNS resolver library when the host application starts, but only if the SDK config
 * turns it on. onProxyCreate first has initParams read the account ID and the access key pair from
 * SdkConfig into fields. When usePDns equals "true", ignoring case, it initialises DNSResolver
 * with those values and configures it for IPv4, HTTPS, speed probing on port 80 and a fixed-size
 * cache. Otherwise it only logs that the resolver is off.
 */
package com.renvitix.sdk.agent;

import android.content.Context;
import android.util.Log;

import com.alibaba.pdns.DNSResolver;
import com.dallania.sdkbridge.BasePlayerApplication;
import com.dallania.sdkbridge.CustomApplication;
import com.dallania.sdkbridge.config.SdkConfig;

/**
 * httpDns（DNSResolver）初始化
 * <p>
 * 启用ipv6 改成 DNSResolver.setEnableIPv6(true);
 * */

@CustomApplication
public class HttpDnsHelperApplication extends BasePlayerApplication {
    private static final String PAGES_RENVITIX_HOST = "pages.example";
    private static final String PRIVACYV2_HOST = "game-api-gateway.example";
    private String accountID = "";
    private String accessKeySecret = "";
    private String accessKeyId = "";
    /**
     * Passed to setMaxCacheSize as the number of cached requests.
     */
    private final static int CACHE_MAX_NUMBER = 100;
    final String TAG = "HttpDnsUtil";
    public HttpDnsHelperApplication() {
        super();
    }


    /**
     * Must run before DNSResolver.Init, which takes these three values. Until then the fields hold
     * their empty defaults.
     */
    public void initParams(Context app)
    {
        accountID = SdkConfig.getInstance().preReadParam("accountID",app);
        accessKeySecret = SdkConfig.getInstance().preReadParam("accessKeySecret",app);
        accessKeyId = SdkConfig.getInstance().preReadParam("accessKeyId",app);

    }
    @Override
    public void onProxyCreate(Context context) {
        super.onProxyCreate(context);

        initParams(context);
        // The check ignores case, so "TRUE" enables the resolver while "yes" skips the whole
        // setup.
        if(SdkConfig.getInstance().usePDns.equalsIgnoreCase("true")) {
            DNSResolver.Init(context, accountID, accessKeyId, accessKeySecret);
            DNSResolver.setEnableIPv6(false);
            DNSResolver.setEnableShort(false);
            DNSResolver.setSchemaType("https");
            /**
             * 用http访问时,是否开启ip择优功能
             */
            DNSResolver.setSpeedPort(80);
            /**
             * 开启 figCache,如果不开启，getIP为异步，且不缓存，需要自行接入缓存
             */
            DNSResolver.setImmutableCacheEnable(true);
            /**
             * 设置要缓存的请求的个数
             */
            DNSResolver.getInstance().setMaxCacheSize(CACHE_MAX_NUMBER);
            // The domain array is empty, so no hostnames are resolved ahead of time here.
            DNSResolver.getInstance().preLoadDomains("1", new String[]{});
            Log.d(TAG, "PDns has init");
        }else
        {
            Log.d(TAG, "isn't open PDns");
        }

    }
}
