package com.lanvenor.analytics.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Stand-in for the maker's analytics SDK (not served): times are epoch ms, shown in UTC. No analytics server here. */
public class DateUtils {
    public static long curUTC() {
        return System.currentTimeMillis();
    }

    /** A file time (epoch ms, already UTC) as a Date. */
    public static Date ts2UTC(long ts) {
        return new Date(ts);
    }

    public static String formatDate(long ts, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ts));
    }
}
