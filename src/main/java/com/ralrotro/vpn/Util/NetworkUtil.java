/*
 * Reports whether the active network is available and whether it is Wi-Fi, by asking
 * ConnectivityManager. Both checks return false when there is no active network.
 */
package com.ralrotro.vpn.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrotro.vpn.MyApplication;

public class NetworkUtil {
	/**
	 * Read once when the class loads, so MyApplication must already have its context before
	 * NetworkUtil is first used.
	 */
	static Context appContext = MyApplication.getAppContext();

	public static boolean hasNetworkConnection() {
		NetworkInfo networkInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;

	}

	public static boolean isWifiNetwork() {
		NetworkInfo networkInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return false;

	}
}
