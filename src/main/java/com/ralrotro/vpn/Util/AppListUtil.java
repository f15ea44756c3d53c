/*
 * Builds lists of app entries for per-app selection: a default list of installed browsers and
 * common apps, a fixed suggestion list, the launchable installed apps, and views of the stored
 * list. Lists are compared by package name only; the intersect and diff helpers turn entries into
 * name strings and return new unselected App objects, so the inputs' positions and flags are not
 * carried over. Stored entries are read through SugarRecord, ordered by the POSITION column. A
 * first-time flag is kept in the default shared preferences.
 */
package com.ralrotro.vpn.Util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.ralrotro.vpn.Model.App;
import com.ralrotro.vpn.MyApplication;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AppListUtil {
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    /**
     * Suggested apps are returned whether they are installed or not, each unselected.
     */
    private static String[] suggestPackages = {"com.google.android.youtube", "com.android.chrome", "com.google.android.gm", "com.facebook.katana", "com.instagram.android",
            "com.google.android.apps.plus", "com.netflix.mediaclient", "com.twitter.android"};
    private static String[] defaultPackages = {
            "com.android.chrome",
            "com.android.browser",
            "com.whatsapp",
            "com.netflix.mediaclient",
    };

    public static List<App> getDefaultAppList() {
        List<App> defaultAppList = new ArrayList<>();

        for (int i = 0; i < defaultPackages.length; i++) {
            // Created selected, but the intersect step rebuilds them unselected, so the loop below
            // selects them again.
            defaultAppList.add(new App(defaultPackages[i], true));
        }

        List<App> installedAppList = getInstalledAppList();
        defaultAppList = getIntersectAppList(defaultAppList, installedAppList);
        // leave only chrome
        if (defaultAppList.size() > 1 && defaultAppList.get(0).getPkgName().equals("com.android.chrome") && defaultAppList.get(1).getPkgName().equals("com.android.browser")) {
            defaultAppList.remove(1);
        }

        for (int i = 0; i < defaultAppList.size(); i++) {
            defaultAppList.get(i).setIsSelected(true);
        }

        return defaultAppList;
    }

    public static List<App> getSuggestAppList() {
        List<App> suggestAppList = new ArrayList<>();

        for (int i = 0; i < suggestPackages.length; i++) {
            suggestAppList.add(new App(suggestPackages[i], false));
        }

        return suggestAppList;
    }

    public static boolean isFirstTimeAddApp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return prefs.getBoolean("isFirstTimeAddApp", false);
    }

    public static void setIsFirstTimeAddApp(boolean isFirstTimeAddApp) {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("isFirstTimeAddApp", isFirstTimeAddApp).apply();
    }

    public static List<App> getInstalledAppList() {
        List<App> appList = new ArrayList<App>();
        PackageManager pManager = MyApplication.getAppContext().getPackageManager();
        // A main action with the launcher category matches only apps that show a launcher entry.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> availableActivities;
        // When the query throws, the method returns null instead of a list.
        try {
            availableActivities = pManager.queryIntentActivities(i, 0);
        } catch (RuntimeException e) {
            // the package manager could not be queried
            return null;
        }

        for (ResolveInfo ri : availableActivities) {
            // This app itself is left out.
            if (!ri.activityInfo.packageName.equals(MyApplication.getAppContext().getPackageName())) {
                appList.add(new App(ri.activityInfo.packageName, false));
            }
        }

        return appList;
    }

    public static List<App> getIntersectAppList(List<App> appList1, List<App> appList2) {
        List<App> intersect = new ArrayList<App>();

        String[] appList1Strings = new String[appList1.size()];
        String[] appList2Strings = new String[appList2.size()];

        for (int i = 0; i < appList1.size(); i++) {
            appList1Strings[i] = appList1.get(i).getPkgName();
        }

        for (int i = 0; i < appList2.size(); i++) {
            appList2Strings[i] = appList2.get(i).getPkgName();
        }

        // Copied into ArrayLists because the list from Arrays.asList is fixed-size, and retainAll
        // would throw when it has to remove anything.
        List<String> list1 = new ArrayList<String>(Arrays.asList(appList1Strings));
        List<String> list2 = new ArrayList<String>(Arrays.asList(appList2Strings));
        // Keeps list1's order and duplicates. Example: [a, b, a, c] against [a, c] gives [a, a,
        // c].
        list1.retainAll(list2);

        for (String next : list1) {
            intersect.add(new App(next, false));
        }

        return intersect;
    }

    public static List<App> getDiffAppList(List<App> usedAppList, List<App> recommandedAppList) {
        List<App> diff = new ArrayList<App>();

        String[] appList1Strings = new String[usedAppList.size()];
        String[] appList2Strings = new String[recommandedAppList.size()];
        LinkedList<String> diffQueue = new LinkedList<String>();
        for (int i = 0; i < usedAppList.size(); i++) {
            appList1Strings[i] = usedAppList.get(i).getPkgName();
        }

        for (int i = 0; i < recommandedAppList.size(); i++) {
            appList2Strings[i] = recommandedAppList.get(i).getPkgName();
        }

        // Collects the used names once each, in first-seen order.
        for (String str : appList1Strings) {
            if (!diffQueue.contains(str)) {
                diffQueue.add(str);
            }
        }

        // Drops any name also in the recommended list; one remove per name is enough because the
        // queue holds no duplicates. Example: used [a, b, a, c] and recommended [b, d] give [a,
        // c].
        for (String str : appList2Strings) {
            if (diffQueue.contains(str)) {
                diffQueue.remove(str);
            }
        }


        for (String s : diffQueue) {
            diff.add(new App(s, false));
        }

        return diff;
    }

    public static List<App> getAppListCleanRemoved() {
        List<App> installedAppList = getInstalledAppList();
        // The stored list is in position order before intersecting, so the result keeps that order
        // but comes back as new entries, unselected and with position 0.
        List<App> oldAppList = SugarRecord.listAll(App.class, "POSITION");

        return getIntersectAppList(oldAppList, installedAppList);
    }

    public static List<App> getAppListcleanUnselected() {
        // Returns the stored objects themselves, in position order, keeping only the selected
        // ones.
        List<App> oldAppList = SugarRecord.listAll(App.class, "POSITION");
        List<App> newAppList = new ArrayList<App>();

        for (int i = 0; i < oldAppList.size(); i++) {
            App app = oldAppList.get(i);
            if (app.isSelected()) {
                newAppList.add(app);
            }
        }
        return newAppList;
    }

    public static void setAppListAdUnselect() {
        List<App> oldAppList = SugarRecord.listAll(App.class, "POSITION");

        // Every stored entry is saved, changed or not; entries with either ad flag end up
        // unselected.
        for (int i = 0; i < oldAppList.size(); i++) {
            App app = oldAppList.get(i);
            if (app.isAd()) {
                app.setIsSelected(false);
            }

            if (app.isAd2()) {
                app.setIsSelected(false);
            }
            app.save();
        }
    }
}
