package com.lanvenor.analytics;

import android.content.Context;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Stand-in for the maker's analytics SDK (not served): the limits of the log policy (sizes in bytes,
 * times in ms), read from the app's asset analytics_policy.properties, whose keys are the field names.
 * There is no analytics server here to send another policy.
 */
public class PolicyParser {
    private static PolicyParser instance;

    public long RolloverLimitP0, RolloverLimitP1, RolloverLimitP2;
    public Long bulkUploadLimitP0, bulkUploadLimitP1, bulkUploadLimitP2;
    public Double compressionRatio;
    public long flushVariableInterval, flushVariableSince, flushVariableUntil;
    public long flushRepairSince, flushRepairUntil, dataExpiration;

    /** Null while there is no context or the settings can't be read. */
    public static synchronized PolicyParser getInstance(Context context) {
        if (instance == null && context != null) {
            try (InputStream in = context.getAssets().open("analytics_policy.properties")) {
                Properties props = new Properties();
                props.load(in);
                PolicyParser parser = new PolicyParser();
                for (Field f : PolicyParser.class.getFields()) {
                    String v = props.getProperty(f.getName());
                    f.set(parser, f.getType() == Double.class ? (Object) Double.valueOf(v) : Long.valueOf(v));
                }
                instance = parser;
            } catch (Exception e) {
                InternalLog.logError(context, "DotAnalytics.Policy", "No analytics policy", e);
            }
        }
        return instance;
    }
}
