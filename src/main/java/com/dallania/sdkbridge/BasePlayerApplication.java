/*
 * Acts as the app's Application and relays its lifecycle to module listeners found at startup. In
 * attachBaseContext it scans the APK's dex entries for class names containing
 * AgentFinder.packageName. It keeps those annotated with CustomApplication and creates each one
 * through its no-argument constructor as an IApplicationListener. Each overridden lifecycle
 * callback calls super, then forwards to every non-null listener in discovery order, and onCreate
 * loads SdkConfig first. The class's own onProxy* methods are empty, so it only relays.
 */
package com.dallania.sdkbridge;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.dallania.sdkbridge.config.SdkConfig;
import com.dallania.sdkbridge.util.AgentFinder;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class BasePlayerApplication extends Application implements IApplicationListener {

    private List<IApplicationListener> mApplicationList;

    /**
     * Set in attachBaseContext before discovery runs, and getAllClassNames reads it, so it must be
     * set before that method is called.
     */
    public static Application application;
    /**
     * Matches by substring, not prefix: a packageName of "com.a" also keeps "com.ab.X". Only the
     * dex of getPackageCodePath() is enumerated. On IOException it returns the list as built so
     * far, which is empty if the file could not be opened.
     */
    public static List<String> getAllClassNames(String packageName) {
        List<String> classNameList = new ArrayList();
        try {
            DexFile df = new DexFile(application.getPackageCodePath());
            for (Enumeration iter = df.entries(); iter.hasMoreElements(); ) {
                String className = (String) iter.nextElement();
                if (className.contains(packageName)) {
                    classNameList.add(className);
                }
            }
            df.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return classNameList;
    }
    /**
     * Returns null for a blank name, or when the class cannot be found or built through an
     * accessible no-argument constructor. A class that is not an IApplicationListener fails the
     * cast with a ClassCastException that is not caught here.
     */
    private IApplicationListener newApplicationInstance(String className) {
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);

            return (IApplicationListener) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Order matters: application must be set and MultiDex installed before
        // initModuleApplication, since discovery reads application and Class.forName must resolve
        // classes held in secondary dex files. Listeners receive the raw base context, not this.
        super.attachBaseContext(base);
        application = this;
        MultiDex.install(this);

        mApplicationList = initModuleApplication(this);
        for (IApplicationListener appLifecycle : mApplicationList) {
            if (appLifecycle != null) {
                appLifecycle.onProxyAttachBaseContext(base);
            }
        }
    }

    public List<String> getApplicationNames() {
        List<String> applications = new ArrayList();
        List<String> classNames = getAllClassNames(AgentFinder.packageName);
        for (String cname : classNames) {
            try {
                // Class.forName initializes each matched class, so its static initializers run
                // during the scan even when it lacks the annotation.
                Class<?> clazz = Class.forName(cname);
                CustomApplication module = clazz.getAnnotation(CustomApplication.class);
                if (module != null) {
                    applications.add(clazz.getName());
                }
            } catch (ClassNotFoundException ec) {
                ec.printStackTrace();
            }
        }
        return applications;
    }
    public List<IApplicationListener> initModuleApplication(Application application) {
        List<IApplicationListener> mApplications = new ArrayList<>();
        List<String> appNames = getApplicationNames();
        for (String appName : appNames) {
            if (!TextUtils.isEmpty(appName)) {
                IApplicationListener lifecycle = newApplicationInstance(appName);
                // A failed instantiation is still added as null, which is why every forwarder
                // checks for null.
                mApplications.add(lifecycle);
            }
        }
        return mApplications;
    }

    @Override
    public void onProxyAttachBaseContext(Context base) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IApplicationListener appLifecycle : mApplicationList) {
            if (appLifecycle != null) {
                appLifecycle.onProxyConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onProxyConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before listeners get onProxyCreate so they can read the config. load throws a
        // RuntimeException on failure, and then no listener gets onProxyCreate.
        SdkConfig.getInstance().load(this);

        for (IApplicationListener appLifecycle : mApplicationList) {
            if (appLifecycle != null) {
                appLifecycle.onProxyCreate(this);
            }
        }
    }

    @Override
    public void onProxyCreate(Context app) {

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (IApplicationListener appLifecycle : mApplicationList) {
            if (appLifecycle != null) {
                appLifecycle.onProxyLowMemory();
            }
        }
    }

    @Override
    public void onProxyLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        for (IApplicationListener appLifecycle : mApplicationList) {
            if (appLifecycle != null) {
                appLifecycle.onProxyTrimMemory(level);
            }
        }
    }

    @Override
    public void onProxyTrimMemory(int level) {

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (IApplicationListener appLifecycle : mApplicationList) {
            if (appLifecycle != null) {
                appLifecycle.onProxyTerminate();
            }
        }
    }

    @Override
    public void onProxyTerminate() {

    }
}
