/*
 * Reports this app's ANRs from the system's historical process-exit records on Android 11 and
 * later. start() launches one daemon thread that reads up to 100 records and keeps ANR exits newer
 * than a persisted last-reported timestamp. Of those from the past week it turns at most
 * maxReports into AnrEvents with trace text and hands them to the listener. The newest ANR time
 * seen, reported or not, is then stored so later scans skip it; a stored value of zero only
 * records the current time.
 */
package com.tornerel.tax.anr.integration;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.tornerel.tax.anr.AnrEvent;
import com.tornerel.tax.anr.AnrMonitor;
import com.tornerel.tax.log.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class AnrIntegrationAtLeast11 extends AnrMonitor {

    public static final String PREFS_NAME = "anr_integration_last_reported_prefs";
    public static final String KEY_LAST_REPORTED_TIMESTAMP = "last_reported_anr_timestamp";
    /**
     * 604,800,000 ms; older ANRs are not reported but still advance the stored timestamp.
     */
    public static final long ONE_WEEK_MILLIS = 7L * 24L * 60L * 60L * 1000L;

    public final Context context;

    /**
     * Guarded by lock, so concurrent start() calls launch at most one processor thread.
     */
    public boolean started = false;
    public final ReentrantLock lock = new ReentrantLock();

    public AnrIntegrationAtLeast11(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void resetLastReported() {
        setLastReportedTimestamp(0L);
    }

    private long getLastReportedTimestamp() {
        return context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_REPORTED_TIMESTAMP, 0L);
    }

    private void setLastReportedTimestamp(long ts) {
        context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_REPORTED_TIMESTAMP, ts)
                .apply();
    }

    /**
     * One report per scan by default; setMaxReports clamps negatives to 0, which reports nothing
     * yet still advances the stored timestamp.
     */
    public int maxReports = 1;

    public void setMaxReports(int count) {
        this.maxReports = Math.max(0, count);
    }

    @Override
    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            LogUtil.d("tornerel", "Android < 11，跳过 AnrIntegrationAtLeast11");
            return;
        }

        lock.lock();
        try {
            if (started) return;

            LogUtil.d("tornerel", "AnrIntegrationAtLeast11 start...");
            new AnrProcessorThread().start();
            started = true;

        } catch (Throwable e) {
            LogUtil.e("tornerel", "Failed start AnrIntegrationAtLeast11", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        lock.lock();
        try {
            started = true;
        } finally {
            lock.unlock();
        }
    }

    public class AnrProcessorThread extends Thread {

        public AnrProcessorThread() {
            super("tx_anr_processor");
            // A daemon thread does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                processExitReasons(context);
            } catch (Throwable e) {
                LogUtil.e("tornerel", "AnrProcessor error", e);
            }
        }
    }

    private void processExitReasons(Context context) {
        long lastReported = getLastReportedTimestamp();
        // Zero or below means no baseline, as on first install or after resetLastReported, so
        // history is skipped and now becomes the baseline; an ANR from before that point is never
        // reported.
        if (lastReported <= 0) {
            LogUtil.d("tornerel", "first install skipped && update reported timestamp to current");
            setLastReportedTimestamp(System.currentTimeMillis());
            return;
        }

        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            LogUtil.e("tornerel",
                    "getHistoricalProcessExitReasons failed Build.VERSION.SDK_INT: " +Build.VERSION.SDK_INT + ", need >= 30");
            return;
        }


        List<ApplicationExitInfo> exitInfos;
        try {
            // A null package means this app's own package, pid 0 means any of its processes, and
            // 100 caps the records returned.
            exitInfos = am.getHistoricalProcessExitReasons(null,0,100);
        } catch (Throwable th) {
            LogUtil.e("tornerel", "getHistoricalProcessExitReasons failed", th);
            return;
        }
        if (exitInfos.isEmpty()) {
            LogUtil.d("tornerel", "no history ANR, skipped");
            return;
        }


        exitInfos = new ArrayList<>(exitInfos);

        long now = System.currentTimeMillis();
        long newestReported = lastReported;
        int reportedCount = 0;

        ArrayList<AnrEvent> reportsBuffer = new ArrayList<>();
        for (ApplicationExitInfo info : exitInfos) {

            // Non-ANR exits and any at or before the baseline are skipped; a timestamp equal to
            // the baseline counts as already reported.
            if (info.getReason() != ApplicationExitInfo.REASON_ANR
                    || info.getTimestamp() <= lastReported) {
                continue;
            }

            boolean withinOneWeek = (now - info.getTimestamp()) <= ONE_WEEK_MILLIS;
            // Example: with baseline T, ANRs at T+1 day and T+2 days, and maxReports 1, only the
            // first in list order is reported, but newestReported becomes T+2 days, so the other
            // is never reported later.
            if (withinOneWeek && reportedCount < maxReports) {

                AnrEvent eventParams = new AnrEvent();
                eventParams.setHistorical(true);
                eventParams.setTimestamp(info.getTimestamp());
                eventParams.setReason(info.getReason());
                eventParams.setImportance(info.getImportance());

                String trace = readTrace(info);
                eventParams.setStackTrace(trace);
                reportedCount++;
                reportsBuffer.add(eventParams);
            }

            if (info.getTimestamp() > newestReported) {
                newestReported = info.getTimestamp();
            }
        }
        // Events are delivered on this background thread after the loop; with no listener they are
        // dropped, but the timestamp below still advances.
        if (getListener() != null) {

            for (AnrEvent event : reportsBuffer) {
                getListener().onAnrEvent(event);
            }
        }
        if (newestReported > lastReported) {
            setLastReportedTimestamp(newestReported);
        }
    }

    /**
     * Gets the trace stream by reflection and returns null if there is no stream or any step
     * throws. Blank lines are dropped, a THREAD separator precedes lines starting with a double
     * quote, and lines starting with "at " are re-indented by four spaces.
     */
    public static String readTrace(ApplicationExitInfo info) {
        BufferedReader r = null;
        String trace;
        try {
            Method m = info.getClass().getMethod("getTraceInputStream");
            InputStream in = (InputStream) m.invoke(info);
            if (in == null) return null;

            r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                if (line.startsWith("\"")) {
                    sb.append("\n================ THREAD ================\n");
                }
                if (line.trim().startsWith("at ")) {
                    sb.append("    ")
                            .append(line.trim())
                            .append("\n");
                } else {
                    sb.append(line).append("\n");
                }
            }
            trace = sb.toString().trim();
        } catch (Throwable ignored) {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception closeError) {
                }
            }
            return null;
        }
        // Reached only on success, where r is non-null because a null stream already returned.
        try {
            r.close();
        } catch (Exception ignored) {
        }
        return trace;
    }
}
