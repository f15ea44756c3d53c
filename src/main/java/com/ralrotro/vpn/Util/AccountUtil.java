/*
 * Keeps account state in the default shared preferences and starts account refreshes. Each
 * accessor fetches the preferences afresh into the shared static field before reading or writing,
 * and writes go through apply, so they are saved asynchronously. The signed-in flag decides which
 * identity is used: getUserId and updateAccount take the stored account id and email when signed
 * in, and otherwise the analytics device id and the device's Google account name.
 */
package com.ralrotro.vpn.Util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrotro.vpn.MyApplication;

import org.apache.commons.codec.digest.DigestUtils;

public class AccountUtil {

    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    /**
     * Appends a fixed salt to the device id and returns the SHA-256 digest as lowercase hex, so
     * the same id always gives the same 64-character string.
     */
    public String getPasswd(String deviceId) {
        String input = deviceId + "YOUR_PASSWORD_SALT";
        return DigestUtils.sha256Hex(input);
    }

    public static void setSignInStatus(boolean isSignedIn) {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isSignedIn", isSignedIn).apply();
    }

    /**
     * False when the key was never written.
     */
    public static boolean isSignedIn() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return prefs.getBoolean("isSignedIn", false);
    }

    public static boolean isLogIn() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return prefs.getBoolean("isLogIn", false);
    }

    public static void setLogIn(boolean isLogIn) {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isLogIn", isLogIn).apply();
    }

    /**
     * Signed in: the stored account id, or empty text if none was saved. Otherwise: the analytics
     * device id.
     */
    public static String getUserId() {
        String account_id = "";

        if (AccountUtil.isSignedIn()) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            account_id = prefs.getString("account_id", "");
        } else {
            account_id = MyApplication.getAnalyticsDeviceId();
        }


        return account_id;
    }

    public static String getUserEmail() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return prefs.getString("account_email", "");
    }

    /**
     * Returns 0 when nothing is stored under this key.
     */
    public static long getDataRemain() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return prefs.getLong("account_dataRemain", 0);
    }

    /**
     * Defaults to false, so an account with no stored flag is treated as non-pro and ads may be
     * shown.
     */
    public static boolean isPro() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        boolean isPro = prefs.getBoolean("account_isPro", false);
        return isPro;
    }

    public static boolean isCheckedToday() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return prefs.getBoolean("account_is_checked_in_today", false);
    }

    public static void setIsCheckedToday(boolean isCheckedToday) {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("account_is_checked_in_today", isCheckedToday).apply();
    }


    /**
     * Walks the device accounts and returns the name of the first one whose type is com.google;
     * null when there is no such account, including when there are no accounts at all.
     */
    public static String getDeviceAccount() {
        String possibleEmail = null;
        Account[] accounts = AccountManager.get(MyApplication.getAppContext()).getAccounts();
        Log.e("", "Size: " + accounts.length);
        for (Account account : accounts) {
            possibleEmail = account.name;
            String type = account.type;
            if (type.equals("com.google")) {
                Log.e("", "Emails: " + possibleEmail);
                return possibleEmail;
            }
        }
        return null;
    }

    /**
     * Signed in: refreshes using the stored account id and email. Otherwise: refreshes using the
     * device id and the device's Google account name, which may be null.
     */
    public static void updateAccount() {
        if (isSignedIn()) {
            HttpUtil.getAccountInfo(getUserId(), getUserEmail());
        } else {
            HttpUtil.getAccountInfoUnsigned(MyApplication.getAnalyticsDeviceId(), AccountUtil.getDeviceAccount());
        }

    }


}
