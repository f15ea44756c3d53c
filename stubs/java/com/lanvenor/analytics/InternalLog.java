package com.lanvenor.analytics;

import android.content.Context;
import android.util.Log;

/** Stand-in for the maker's analytics SDK (not served): its own log, off at log level NONE. No analytics server here. */
public class InternalLog {
    public static volatile boolean enabled = true;

    public static void logDebug(Context context, String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void logError(Context context, String tag, String msg, Throwable e) {
        if (enabled) {
            Log.e(tag, msg, e);
        }
    }
}
