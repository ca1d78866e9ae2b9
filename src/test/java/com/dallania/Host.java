package com.dallania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dallania.sdkbridge.AndroidAgent;
import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.config.SdkConfig;
import com.unity3d.player.UnityPlayer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What the device and Unity do around the app in the start and the tests: start the launcher
 * activity, let the main thread run, and read what Unity received.
 */
public class Host {
    /** A port where nothing listens. */
    public static final String DEAD_URL = "http://localhost:1/privacy";

    private static HttpServer testServer;

    /** Gives the app a fresh SDK config and consent SDK, as at a new start of the process. */
    public static void reset() {
        setStatic(SdkConfig.class, "_instance", null);
        setStatic(com.dallania.privacy.PrivacySDK.class, "instance", null);
        ShadowLog.clear();
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the test change the config's parsed fields after each load. */
    public static void changeConfig(Consumer<SdkConfig> change) {
        setStatic(SdkConfig.class, "_instance", new SdkConfig() {
            @Override
            public void load(Context context) {
                super.load(context);
                change.accept(this);
            }
        });
    }

    /** Serves one answer at a path of a server of the tests and gives its URL. */
    public static synchronized String serve(String path, int status, String body) throws IOException {
        if (testServer == null) {
            testServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            testServer.start();
        }
        try {
            testServer.removeContext(path);
        } catch (IllegalArgumentException absent) {
            // first answer at this path
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        testServer.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://localhost:" + testServer.getAddress().getPort() + path;
    }

    private static class ExitException extends SecurityException {
    }

    /** Runs the action and checks that it ends the process, which is kept alive for the tests. */
    public static void expectExit(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException();
            }
        });
        try {
            action.run();
            fail("the process was not ended");
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof ExitException)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                throw e;
            }
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Starts the manifest's launcher activity, as the device does. */
    public static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Starts the game's activity and waits until it has found its agents and told Unity. */
    public static ActivityController<BasePlayerActivity> startGame(Intent intent) {
        ActivityController<BasePlayerActivity> game = Robolectric.buildActivity(BasePlayerActivity.class, intent).setup();
        waitUntil(() -> unityReceived("AgentHub recvAndroidAgentCreated "));
        return game;
    }

    public static ActivityController<BasePlayerActivity> startGame() {
        return startGame(new Intent(RuntimeEnvironment.getApplication(), BasePlayerActivity.class));
    }

    /** Runs the main thread's work until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The messages Unity received so far, each as "gameObject method param". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What one Unity object received, each as "method param". */
    public static List<String> received(String gameObject) {
        List<String> messages = new ArrayList<>();
        for (String message : unityMessages()) {
            if (message.startsWith(gameObject + " ")) {
                messages.add(message.substring(gameObject.length() + 1));
            }
        }
        return messages;
    }

    /** Links an agent to a Unity object as Unity does; Unity reaches the private method by JNI. */
    public static void link(AndroidAgent agent, String path, String sdkParams) {
        try {
            Method link = AndroidAgent.class.getDeclaredMethod("callLinkAgent", String.class, String.class);
            link.setAccessible(true);
            link.invoke(agent, path, sdkParams);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean unityReceived(String message) {
        return unityMessages().contains(message);
    }
}
