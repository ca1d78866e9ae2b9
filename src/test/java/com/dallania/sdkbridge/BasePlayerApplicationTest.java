/*
 * Builds BasePlayerApplication by hand under Robolectric with initModuleApplication overridden to
 * record the modules it finds and append one recording listener, then drives each application
 * callback and checks that all of them reach that listener in order and that the game id from
 * config is loaded.
 */
package com.dallania.sdkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.dallania.Host;
import com.renvitix.sdk.agent.HttpDnsHelperApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasePlayerApplicationTest {
    /**
     * Names of the callbacks that reach the recording listener, in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Modules that the real initModuleApplication returned, before the recording listener is
     * appended.
     */
    private final List<IApplicationListener> modules = new ArrayList<>();

    @Before
    public void setUp() {
        Host.reset();
    }

    /** The app's application, with one more module that records what reaches it. */
    private BasePlayerApplication startApplication() {
        BasePlayerApplication app = new BasePlayerApplication() {
            @Override
            public List<IApplicationListener> initModuleApplication(Application application) {
                // The returned list must be mutable, since the recording listener is added to it
                // and the same list is returned.
                List<IApplicationListener> found = super.initModuleApplication(application);
                modules.addAll(found);
                // Appended last, so it receives each event after the modules found by the
                // application.
                found.add(new IApplicationListener() {
                    public void onProxyAttachBaseContext(Context base) {
                        events.add("attachBaseContext");
                    }

                    public void onProxyCreate(Context app) {
                        events.add("create");
                    }

                    public void onProxyConfigurationChanged(Configuration newConfig) {
                        events.add("configurationChanged");
                    }

                    public void onProxyLowMemory() {
                        events.add("lowMemory");
                    }

                    public void onProxyTrimMemory(int level) {
                        events.add("trimMemory " + level);
                    }

                    public void onProxyTerminate() {
                        events.add("terminate");
                    }
                });
                return found;
            }
        };
        // attachBaseContext runs first, as on a device; the listener already sees that event, so
        // the modules are found during it, before onCreate.
        app.attachBaseContext(RuntimeEnvironment.getApplication());
        app.onCreate();
        return app;
    }

    @Test
    public void theModulesAreFoundAndGetEveryApplicationEvent() {
        BasePlayerApplication app = startApplication();
        app.onConfigurationChanged(new Configuration());
        app.onLowMemory();
        app.onTrimMemory(Application.TRIM_MEMORY_BACKGROUND);
        app.onTerminate();

        // Exactly one module is found, an HttpDnsHelperApplication.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof HttpDnsHelperApplication);
        assertEquals(Arrays.asList("attachBaseContext", "create", "configurationChanged", "lowMemory",
                "trimMemory " + Application.TRIM_MEMORY_BACKGROUND, "terminate"), events);
        // The game id is read from the config while the application starts.
        assertEquals("1001", com.dallania.sdkbridge.config.SdkConfig.getInstance().gameId);
    }
}
