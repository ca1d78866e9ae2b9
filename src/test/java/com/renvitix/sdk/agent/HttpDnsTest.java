/*
 * Checks that with usePDns "true" the application's start sets up the HTTP-DNS helper and the
 * consent request is sent through it. Each test resets Host and starts the local PrivacyServer,
 * which records the headers of the last consent request. The first test takes the consent headers
 * of a plain launch as a baseline, then runs the application's onCreate with usePDns on and
 * compares the headers of a second launch with them. The second test calls the helper directly
 * with an unresolvable host and with localhost.
 */
package com.renvitix.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallania.Host;
import com.dallania.host.PrivacyServer;
import com.dallania.privacy.PrivacyDialog;
import com.dallania.sdkbridge.BasePlayerApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.TreeMap;

/**
 * usePDns "true": the HTTP-DNS module and the consent request through it.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
        PrivacyServer.start();
    }

    /**
     * True when any log under the tag begins with the given text.
     */
    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    /**
     * Launches the game and waits for the privacy dialog, which appears after the consent
     * exchange, then keeps the first value of each x- header and of host, with names lowercased so
     * the two runs compare equal.
     */
    private static Map<String, String> consentHeaders() throws Exception {
        Host.launch();
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
        Map<String, String> headers = new TreeMap<>();
        PrivacyServer.lastHeaders.forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-") || name.equalsIgnoreCase("host")) {
                headers.put(name.toLowerCase(), values.get(0));
            }
        });
        return headers;
    }

    private static void usePDns() {
        Host.changeConfig(config -> {
            config.usePDns = "true";
            try {
                // openLog lets HttpDnsUtil write the logs the test looks for.
                config.appParams.put("openLog", "true");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theStartSetsTheResolverUpAndConsentGoesThroughIt() throws Exception {
        Map<String, String> plain = consentHeaders();

        Host.reset();
        usePDns();
        // The anonymous subclass reaches the protected attachBaseContext through an instance
        // initializer, so onCreate runs against Robolectric's application.
        new BasePlayerApplication() {
            {
                attachBaseContext(RuntimeEnvironment.getApplication());
            }
        }.onCreate();
        assertTrue(logged("HttpDnsUtil", "PDns has init"));

        Map<String, String> viaDns = consentHeaders();
        assertTrue(logged("HttpDnsUtil", "privacyByDns host = localhost, ip = 127.0.0.1"));
        // Going through the resolver leaves the request headers unchanged, host included.
        assertEquals(plain, viaDns);
        assertEquals("localhost:" + PrivacyServer.PORT, viaDns.get("host"));
        assertEquals("1001", viaDns.get("x-game-id"));
    }

    @Test
    public void aHostThatDoesNotResolveGivesAnEmptyAnswer() {
        String[] params = {"", "true", "1001", "2001", "US", "en", "1.0.0"};
        // An address that does not resolve yields an empty string instead of an exception.
        assertEquals("", HttpDnsHelperUtil.getInstance().privacyByDns("http://no-such-host.invalid/privacy", params));
        assertTrue(HttpDnsHelperUtil.getInstance().privacyByDns(
                "http://localhost:" + PrivacyServer.PORT + "/privacy/consent", params).contains("modalConfig"));
    }
}
