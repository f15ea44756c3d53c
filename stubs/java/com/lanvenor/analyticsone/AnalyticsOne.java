package com.lanvenor.analyticsone;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvenor.analytics.EventTracker;
import com.lanvenor.analytics.InternalLog;
import com.lanvenor.analytics.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the maker's analytics SDK (not served): a device id kept per install, and events (p0),
 * pages (p1) and sessions (p2) written as JSON lines to EventTracker's priority logs. There is no
 * analytics server here.
 */
public class AnalyticsOne {
    public enum LogLevel { NONE, DEBUG }

    private static AnalyticsOne instance;
    private final Context context;
    private final String deviceId;

    private AnalyticsOne(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("analytics_one", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        deviceId = id;
    }

    public static synchronized AnalyticsOne getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AnalyticsOne(app);
        }
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppId() {
        return context.getPackageName();
    }

    public void setLogLevel(LogLevel level) {
        InternalLog.enabled = level != LogLevel.NONE;
    }

    public void pageResume(Context context, String page) {
        track(1, "page_resume", page, null);
    }

    public void pagePause(Context context, String page) {
        track(1, "page_pause", page, null);
    }

    public void sessionResume(Context context) {
        track(2, "session_resume", context.getClass().getSimpleName(), null);
    }

    public void sessionPause(Context context) {
        track(2, "session_pause", context.getClass().getSimpleName(), null);
    }

    public void capture(String name) {
        capture(name, (JSONObject) null);
    }

    public void capture(String name, Map<String, String> props) {
        capture(name, new JSONObject(props));
    }

    public void capture(String name, JSONObject props) {
        track(0, "event", name, props);
    }

    private void track(int priority, String type, String name, JSONObject props) {
        EventTracker tracker = EventTracker.createTracker(context);
        if (tracker == null) {
            return;
        }
        try {
            tracker.log(priority, new JSONObject().put("time", DateUtils.curUTC()).put("app", getAppId())
                    .put("device", deviceId).put("type", type).put("name", name).putOpt("props", props).toString());
        } catch (JSONException e) {
            InternalLog.logError(context, "DotAnalytics.One", "Event not written: " + name, e);
        }
    }
}
