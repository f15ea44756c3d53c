/*
 * Sets up process-wide state when the app starts and exposes it through static members. onCreate
 * stores the application context, sets the APP_STATUS_DESTROYED preference, applies PRNGFixes,
 * starts Sugar ORM, then creates the analytics instance and the ad helper. The static getters read
 * appContext and analytics, so they work only after onCreate has run.
 */
package com.ralrotro.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.ralrotro.vpn.Util.FbAdUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.ovpn.core.PRNGFixes;
import com.orm.SugarContext;
import com.umeng.analytics.MobclickAgent;

public class MyApplication extends MultiDexApplication {
    @SuppressLint("StaticFieldLeak")
   private static Context appContext;

    public static AnalyticsOne analytics;
    public static Context getAppContext() {
        return appContext;
    }


    /**
     * Returns an empty string rather than null when analytics has no device id; getAppId follows
     * the same rule for the app id.
     */
    public static String getAnalyticsDeviceId() {
        if (analytics.getDeviceId() != null) {
            return analytics.getDeviceId();
        } else return "";
    }

    public static String getAppId() {
        if (analytics.getAppId() != null) {
            return analytics.getAppId();
        } else return "";
    }

    public static String getVersion() {
        String version;
        // Looks up this package's own info and falls back to "0" if it can't be found.
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "0";
        }
        return version;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, since SugarContext.init below and the static getters depend on it.
        appContext = getApplicationContext();

        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
        PRNGFixes.apply();
        SugarContext.init(appContext);

        analytics = AnalyticsOne.getInstance(this);
        MobclickAgent.setDebugMode(false); // Set the debug mode to false, and set to true for debugging Umeng Analytics
        analytics.setLogLevel(AnalyticsOne.LogLevel.NONE);  // Disable analytics logging
        FbAdUtil.init();

    }
}
