package com.lanvenor.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ch.qos.logback.core.ContextBase;
import ch.qos.logback.core.encoder.EchoEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TBRPPolicy;

import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's analytics SDK (not served): writes event lines to three logback logs, one a
 * priority (files/analytics-logs/events.p0.log, .p1.log, .p2.log), each rolled by TBRPPolicy, which
 * archives the rolled logs and asks for their flush. There is no analytics server here: a flushed
 * archive is moved to files/analytics-outbox and logged as ready.
 */
public class EventTracker {
    private static final String LOGTAG = "DotAnalytics.Tracker";
    private static EventTracker instance;

    private final Context context;
    private final ContextBase logContext = new ContextBase();
    private final List<RollingFileAppender<String>> appenders = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EventTracker(Context context, PolicyParser parser) {
        this.context = context;
        ContextHolder.getInstance().setApplicationContext(context);
        String dir = context.getFilesDir() + "/analytics-logs/";
        long[] rolloverLimits = {parser.RolloverLimitP0, parser.RolloverLimitP1, parser.RolloverLimitP2};
        for (int p = 0; p < 3; p++) {
            RollingFileAppender<String> appender = new RollingFileAppender<>();
            appender.setContext(logContext);
            appender.setFile(dir + "events.p" + p + ".log");
            SizeAndTimeBasedFNATP<String> trigger = new SizeAndTimeBasedFNATP<>();
            trigger.setMaxFileSize(String.valueOf(rolloverLimits[p]));
            TBRPPolicy<String> policy = new TBRPPolicy<>();
            policy.setContext(logContext);
            policy.setParent(appender);
            // rolled logs hold "_" and end with .pN.log, as TBRPPolicy looks for them
            policy.setFileNamePattern(dir + "events_%d{yyyy-MM-dd_HH}.%i.p" + p + ".log");
            policy.setTimeBasedFileNamingAndTriggeringPolicy(trigger);
            policy.start();
            // again, now that TBRPPolicy has set its UTC patterns: it finds the hour's last roll by them
            trigger.start();
            appender.setRollingPolicy(policy);
            appender.setEncoder(new EchoEncoder<String>());
            appender.start();
            appenders.add(appender);
        }
    }

    /** The tracker of the app's context; null while there is no policy. */
    public static synchronized EventTracker createTracker(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            PolicyParser parser = PolicyParser.getInstance(app);
            if (parser == null) {
                return null;
            }
            if (instance != null) {
                for (RollingFileAppender<String> a : instance.appenders) {
                    a.stop();
                }
            }
            instance = new EventTracker(app, parser);
        }
        return instance;
    }

    /** Writes one line to the log of priority 0 (high), 1 or 2 (low). */
    public void log(int priority, String line) {
        appenders.get(priority).doAppend(line);
    }

    /** After the delay, hands the archives of the priority on (to the outbox: no server here). */
    public void flushVariableData(final int priority, long delay) {
        InternalLog.logDebug(context, LOGTAG, "Flush of p" + priority + " in " + delay + " ms");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                File outbox = new File(context.getFilesDir(), "analytics-outbox");
                outbox.mkdirs();
                for (File f : FileUtils.getFiles(context.getFilesDir() + "/analytics-logs")) {
                    // an archive's name holds only its hour: the flush time keeps outbox names apart
                    File sent = new File(outbox, DateUtils.curUTC() + "-" + f.getName());
                    if (f.getName().endsWith(".p" + priority + ".gz") && f.renameTo(sent)) {
                        InternalLog.logDebug(context, LOGTAG, "Ready to send: " + f.getName());
                    }
                }
            }
        }, delay);
    }
}
