/*
 * Connects an ANR monitor to event reporting. A lazily built singleton decides once, at
 * construction, whether it runs in the app's main process. Only there, and only on Android 11 or
 * later, does it create an AnrIntegrationAtLeast11. start() registers the handler as listener and
 * starts the monitor when config allows it. Each delivered AnrEvent passes intercept and
 * stack-trace filters before being sent as a JSON event carrying memory and storage usage.
 */
package com.tornerel.tax.anr;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tornerel.tax.anr.integration.AnrIntegrationAtLeast11;
import com.tornerel.tax.api.TorneRelAds;
import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.report.EventReporter;
import com.tornerel.tax.sid.SidConfig;
import com.tornerel.tax.util.ProcessUtil;
import com.tornerel.tax.util.SystemUsage;

import java.util.ArrayList;

import org.json.JSONObject;

public class AnrHandler implements AnrListener {

    /**
     * Volatile so that getInstance's double-checked locking publishes a fully constructed handler
     * to other threads.
     */
    public static volatile AnrHandler instance;
    public final boolean mainProcess;
    public final AnrMonitor monitor;

    /**
     * Only the first caller's context is used; later calls get the existing instance whatever
     * context they pass.
     */
    public static AnrHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (AnrHandler.class) {
                if (instance == null) {
                    instance = new AnrHandler(context);
                }
            }
        }
        return instance;
    }

    /**
     * Any throwable during setup leaves mainProcess false and monitor null, so start() returns
     * early and nothing is monitored.
     */
    public AnrHandler(Context context) {
        boolean result = false;
        AnrMonitor monitor = null;
        try {
            if (context != null) {
                Context ctx = context.getApplicationContext();
                if (ctx != null) {
                    context = ctx;
                }

                boolean isMain = checkMainProcess(context);
                if (isMain && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    monitor = new AnrIntegrationAtLeast11(context);
                }
                result = isMain;
            }
        } catch (Throwable e) {
            LogUtil.e("tornerel", "TaurusXANRHandler init error", e);
        }

        this.mainProcess = result;
        this.monitor = monitor;
    }

    private boolean checkMainProcess(Context context) {
        if (context == null) return false;
        try {
            String pkg = context.getPackageName();
            String processName = ProcessUtil.getProcessName(context);

            // The main process is the one whose name equals the package name, so a process named
            // like "pkg:remote" is not main.
            return pkg != null
                    && processName != null
                    && pkg.equals(processName);
        } catch (Throwable e) {
            LogUtil.e("tornerel", "checkMainProcess error", e);
            return false;
        }
    }

    public void start() {
        if (!SidConfig.isAnrMonitorEnabled()) {
            LogUtil.sensitiveD("tornerel", "params == false, do not start anr monitor, skip!");
            // When disabled, the stored last-reported time is reset to 0; the next enabled scan
            // then only records a new baseline and reports no old ANRs.
            if (monitor instanceof AnrIntegrationAtLeast11) {
                ((AnrIntegrationAtLeast11) monitor).resetLastReported();
            }
            return;
        }
        if (!mainProcess) {
            LogUtil.d("tornerel", "is not main process, do not start anr monitor, skip!");
            return;
        }
        if (monitor == null) {
            LogUtil.d("tornerel", "ANR monitor does not support the current Android version. skip!");
            return;
        }
        // The listener must be in place before start(), because the processor thread reads it once
        // its scan is done.
        monitor.setListener(this);
        monitor.start();
    }

    @Override
    public void onAnrEvent(AnrEvent event) {
        if (SidConfig.isNeedIntercept("1031")) {
            LogUtil.sensitiveD("tornerel", "EVENT_ANR isNeedIntercept, skipped");
            return;
        }

        if (event == null) {
            LogUtil.d("tornerel", "ANRParams is null");
            return;
        }
        String stacktraceInfo = event.getStackTrace();

        // Only report ANRs whose stack trace contains one of the configured filters
        ArrayList<String> filters = SidConfig.getAdFilters();
        // An empty filter list lets every event through. A non-empty one drops events with an
        // empty trace or a trace containing none of the filters; for example, filters ["x.y"] drop
        // a trace that mentions only "a.b".
        if (!filters.isEmpty()) {
            boolean isMatched = false;

            if (!TextUtils.isEmpty(stacktraceInfo)) {
                for (String item : filters) {
                    if (stacktraceInfo.contains(item)) {
                        isMatched = true;
                        break;
                    }
                }
            }
            if (!isMatched) {
                LogUtil.d("tornerel", "do not match adfilters, skipped!");
                return;
            }
        }

        int memPer = SystemUsage.getMemoryUsagePercent(TorneRelAds.getContext());
        int storagePer = SystemUsage.getStorageUsagePercent(TorneRelAds.getContext());

        JSONObject eJson = new JSONObject();
        try {
            eJson.put("event_name", "1031");
            long eventTime = event.getTimestamp();
            eJson.put("event_time", eventTime);
            eJson.put("ts", eventTime);
            // From AnrIntegrationAtLeast11 the timestamp is in milliseconds, so "us" is
            // microseconds, e.g. 1700000000000 becomes 1700000000000000.
            eJson.put("us", eventTime * 1000);

            eJson.put("mem_usage_percent", memPer);
            eJson.put("storage_usage_percent", storagePer);
            eJson.put("anr_stackinfo", stacktraceInfo);

            // An event with an empty trace is built but never sent, and a JSON error drops it
            // silently.
            if (!TextUtils.isEmpty(stacktraceInfo)) {
                EventReporter.getInstance().getEventSender().send(eJson);
            } else {
                LogUtil.d("tornerel", "stacktraceInfo is null, skipped!");
            }
        } catch (Exception ignored) {
        }
    }
}
