/*
 * Assorted static helpers, most of which reach system services through MyApplication's application
 * context. Toasts are posted to the main looper so any thread may call them. Other helpers supply
 * the country, language, subscriber id and time zone offset that HttpUtil sends in its forms.
 * There are also checks for layout direction, the TCP mode setting and whether the app is in the
 * foreground.
 */
package com.ralrotro.vpn.Util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.ralrotro.vpn.MyApplication;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public class Util {
	public static void showToast(final int resId)
	{
		// Posting through a Handler on the main Looper lets HttpUtil's background tasks show
		// toasts. The toast appears later, not before this method returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyApplication.getAppContext(),resId, Toast.LENGTH_SHORT).show();
			}
		});

	}

	public static void showToast(final String text)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyApplication.getAppContext(),text, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Returns the first non-empty value among network country, SIM country and default locale
	 * country, each uppercased. For example, an empty network country and SIM "br" give "BR". If
	 * reading the SIM or locale country fails, that value stays an empty string.
	 */
	public static String getCountry() {
		String result = "";
		TelephonyManager tm = (TelephonyManager) MyApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		String networkCountryIso = tm.getNetworkCountryIso().toUpperCase();
		String simCountryIso = "";
		String localeCountriso = "";

		try {
			simCountryIso = tm.getSimCountryIso().toUpperCase();
		} catch (NullPointerException | MissingResourceException e) {

		}
		try {
			localeCountriso = Locale.getDefault().getCountry().toUpperCase();
		} catch (NullPointerException | MissingResourceException e) {

		}

		if (networkCountryIso.equals("")) {
			debug("Util", "null networkCountryIso");

			if (simCountryIso.equals("")) {
				debug("Util", "null simCountryIso");
				// Fall back to the locale's country
				result = localeCountriso;

			} else {
				result = simCountryIso;
			}

		} else {
			result = networkCountryIso;
		}

		return result;
	}

	/**
	 * Returns the subscriber id from TelephonyManager, or an empty string if reading it throws,
	 * for example a SecurityException without phone-state permission. The call itself can return
	 * null, which HttpUtil then replaces with an empty string.
	 */
	public static String getProvidersIMSI() {
		String result = "";
		TelephonyManager tm = (TelephonyManager) MyApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

		try {
			result = tm.getSubscriberId();
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Gives the three-letter ISO language code of the default locale, or an empty string when the
	 * locale has none and a MissingResourceException is thrown.
	 */
	public static String getLanguage() {
		String result = "";

		try {
			result = Locale.getDefault().getISO3Language();
		} catch (MissingResourceException e) {

		}

		return result;
	}

	/**
	 * getRawOffset is the standard offset in milliseconds without daylight saving, so a UTC+8 zone
	 * gives "28800000".
	 */
	public static String getTimeZoneOffset() {
		String timeZoneInMilliseconds = String.valueOf(TimeZone.getDefault().getRawOffset());
		return timeZoneInMilliseconds.equals("")?"00000000":timeZoneInMilliseconds;
	}

	public static boolean isRtl() {
		boolean result = true;
		Configuration configuration = MyApplication.getAppContext().getResources().getConfiguration();

		// getLayoutDirection exists only from API 17, so older devices always report
		// left-to-right.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			result = configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

		} else {
			result = false;
		}

		return result;
	}

	public static boolean isTcpMode(){
		return PreferenceHelper.getBoolean(PreferenceHelper.SETTINGS_TCP_MODE);
	}

	public static void debug(String TAG, String text) {
	}

	public static boolean isRunningForeground() {
		Context context = MyApplication.getAppContext();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is fetched, and the app counts as foreground when that task's top
		// activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks.isEmpty()) {
			return false;
		}
		ComponentName componentInfo = tasks.get(0).topActivity;
		String forgroundActivityPackageName = componentInfo.getPackageName();
		if (forgroundActivityPackageName != null &&forgroundActivityPackageName.equals(context.getPackageName())) {
			return true;
		} else {
			return false;
		}
	}
}
