/*
 * Checks whether a newer release is on the Google Play store by scraping the app's store page in a
 * background task, then reports the result on the main thread. A newer store version posts a
 * CheckUpdateEvent carrying that version on the default EventBus; otherwise the user gets a toast
 * saying either that the app is up to date or that there was a network error. The installed
 * version is read from MyApplication once, when the class loads.
 */
package com.ralrotro.vpn.Util;

import android.os.AsyncTask;

import com.ralrotro.vpn.Event.CheckUpdateEvent;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;

public class CheckUpdateUtil {

    private static final String logTag = CheckUpdateUtil.class.getSimpleName();
    static String currentVersion = MyApplication.getVersion();

    public static void checkUpdate() {

        new VersionCheckTask().execute();
    }

    /**
     * Compares dot-separated parts as numbers, padding the shorter version with zeros. "1.2"
     * equals "1.2.0", and "1.10" is newer than "1.9". From a part that is not a plain integer on,
     * nothing is compared: such a store version, e.g. a label, is not newer.
     */
    private static boolean isOlderVersion(String currentString, String playStoreString) {
        final String delims = "\\.";
        List<String> curr = new ArrayList<String>();
        curr.addAll(Arrays.asList(currentString.split(delims)));
        List<String> store = new ArrayList<String>();
        store.addAll(Arrays.asList(playStoreString.split(delims)));

        int currSize = curr.size();
        int storeSize = store.size();

        // Pads the shorter list with "0" parts so both have equal length. Example: current "2.0.1"
        // and store "2.1" become [2, 0, 1] and [2, 1, 0]; at index 1, 0 < 1, so the current
        // version is older.
        if (currSize > storeSize) {
            for (int i = storeSize; i < currSize; i++) {
                store.add("0");
            }
        }

        if (currSize < storeSize) {
            for (int i = currSize; i < storeSize; i++) {
                curr.add("0");
            }
        }

        // The first differing part decides; equal lists fall through to false, so the same version
        // is not reported as older.
        for (int i = 0; i < store.size(); i++) {
            int currItem, storeItem;
            try {
                currItem = Integer.parseInt(curr.get(i));
                storeItem = Integer.parseInt(store.get(i));
            } catch (NumberFormatException e) {
                return false;
            }

            if (currItem < storeItem) {
                return true;
            }
            if (currItem > storeItem) {
                return false;
            }
        }
        return false;
    }

    /**
     * doInBackground runs the fetch off the main thread, and onPostExecute delivers its result on
     * the main thread, where the toasts and the event are issued.
     */
    static class VersionCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return fetchStoreVersion(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleVersionResult(result);
        }

        /**
         * Loads the store page with a 30-second timeout and takes the own text of the first
         * softwareVersion element. Any failure leaves null, including a timeout or a page with no
         * such element, where first() returns null.
         */
        protected String fetchStoreVersion(Void... params) {
            String newVersion = null;
            try {
                newVersion = Jsoup
                        .connect("https://play.google.com/store/apps/details?id=" + MyApplication.getAppContext().getPackageName())
                        .timeout(30000)
                        .userAgent(
                                "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div[itemprop=softwareVersion]")
                        .first()
                        .ownText();
            } catch (Exception e) {
            }
            return newVersion;
        }

        protected void handleVersionResult(String result) {
            super.onPostExecute(result);
            // Null or empty covers both a failed fetch and a page without the version; both show
            // the network error toast.
            if (result != null && !result.isEmpty()) {

                if (isOlderVersion(currentVersion, result)) {
                    EventBus.getDefault().post(new CheckUpdateEvent(result));
                } else {
                    Util.showToast("You are the latest version");
                }
            } else {
                Util.showToast(R.string.toast_network_error);
            }
            Util.debug(logTag, "Current version " + currentVersion + "playstore version " + result);
        }
    }
}
