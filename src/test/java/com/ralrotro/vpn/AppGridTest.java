/*
 * Robolectric tests of the home app grid and the add-app list. They cover seeding the defaults
 * from installed launchable apps, launching and deleting cells, ad slots, drag reordering, the
 * hint banner, dot ads, and the list rules of AppListUtil and DbUtil. @Before installs five
 * launchable packages for every test. The static helpers read cells either from the laid-out grid
 * or straight from its adapter. Background work runs on the AsyncTask pool and reports through the
 * main looper, so settle() waits for both to go quiet before checking the grid.
 */
package com.ralrotro.vpn;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvenor.ad.AdData;
import com.lanvenor.ad.DotAdManager;
import com.ralrotro.vpn.Activity.AppListActivity;
import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.Activity.PurchaseActivity;
import com.ralrotro.vpn.Model.App;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.AppListUtil;
import com.ralrotro.vpn.Util.DbUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppGridTest {

    /**
     * CHROME and WHATSAPP are the defaults, and BROWSER replaces CHROME only when CHROME is not
     * launchable. YOUTUBE is offered only as a suggestion, and NOTES appears only among the other
     * apps.
     */
    static final String CHROME = "com.android.chrome", BROWSER = "com.android.browser",
            WHATSAPP = "com.whatsapp", YOUTUBE = "com.google.android.youtube", NOTES = "org.example.notes";

    @Before
    public void startHost() throws Exception {
        Host.start();
        // The device's launchable apps.
        install(CHROME, "Chrome");
        install(BROWSER, "Browser");
        install(WHATSAPP, "WhatsApp");
        install(YOUTUBE, "YouTube");
        install(NOTES, "Notes");
    }

    static void install(String pkg, String label) throws Exception {
        // Registers the package plus a launcher activity named pkg + .Main with a MAIN/LAUNCHER
        // filter, so launchable-app queries find it. Removing that component later makes the
        // package non-launchable.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((TextView) cell(grid, i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /** The cell shown at a position, or the one the grid would show when scrolled to it. */
    static View cell(GridView grid, int position) {
        // getChildAt takes an index among the visible children, so the position is shifted by the
        // first visible one. A null child means the cell is off screen, and the adapter builds it
        // instead.
        View shown = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return shown != null ? shown : grid.getAdapter().getView(position, null, grid);
    }

    static void tap(GridView grid, int position) {
        // Passes the cell view when it is shown, and always passes 0 as the id.
        grid.performItemClick(cell(grid, position), position, 0);
    }

    /** A finger goes down on one cell and up on another. */
    static void drag(GridView grid, int from, int to) {
        // Both events share one timestamp. The down event lands on the centre of the from cell and
        // the up event on the centre of the to cell, and the looper is idled afterwards so work
        // the gesture posted gets to run.
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_UP, to}}) {
            View v = cell(grid, step[1]);
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0],
                    v.getLeft() + v.getWidth() / 2f, v.getTop() + v.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the condition holds and no background task is left to report to the main looper. */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier quiet = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        // The pool is checked both before and after idling, because idling can start new
        // background tasks and a finishing task can post to the looper again.
        Host.waitFor(() -> quiet.getAsBoolean() && idle() && quiet.getAsBoolean() && condition.getAsBoolean());
    }

    static boolean idle() {
        ShadowLooper.idleMainLooper();
        // Always returns true, so it can sit inside an && chain purely to drain the looper.
        return true;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void removeAdsOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog hands the click on through the main looper
    }

    @Test
    public void appGridSeedsLaunchesEditsAndShowsAds() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.grid_app);
        String add = activity.getString(R.string.grid_add_app);
        // The first answer of /regist/ may beat the pager's first layout; the next resume asks again
        // (and shows an interstitial, the host reporting this app on top).
        controller.pause().resume();
        // The expected grid holds the add button, an ad, the two installed defaults, and a Notes
        // Lite entry whose tap opens a download link.
        settle(() -> titles(grid).equals(asList(add, "Sample ad", "Chrome", "WhatsApp", "Notes Lite")));

        tap(grid, 2);
        // A tap on an app cell starts that package's launcher, while the Notes Lite cell starts a
        // view of its download URL.
        assertEquals(CHROME, nextStarted(activity).getComponent().getPackageName());
        tap(grid, 4);
        assertEquals("http://ads.example:8080/download/notes-lite.apk", nextStarted(activity).getDataString());

        // A long press enters edit mode: app cells show their delete badge while the add cell at 0
        // keeps it hidden.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, 2), 2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.item_del).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.item_del).getVisibility());

        // An ad slot's delete offers to remove ads: sign in first, then the purchase.
        cell(grid, 1).findViewById(R.id.item_del).performClick();
        removeAdsOk();
        // As a guest, confirming the dialog toasts sign-in-first and starts the system account
        // picker.
        assertEquals(activity.getString(R.string.account_toast_sign_in_first), ShadowToast.getTextOfLatestToast());
        assertEquals("android", nextStarted(activity).getComponent().getPackageName()); // the account picker
        // Once signed in, the same confirmation on another ad cell leads straight to
        // PurchaseActivity.
        AccountUtil.setSignInStatus(true);
        cell(grid, 4).findViewById(R.id.item_del).performClick();
        removeAdsOk();
        assertEquals(PurchaseActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Deleting an ordinary app removes it from the grid and from the App table at once.
        cell(grid, 3).findViewById(R.id.item_del).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(asList(add, "Sample ad", "Chrome", "Notes Lite"), titles(grid));
        assertEquals(0, App.find(App.class, "PKG_NAME = ?", WHATSAPP).size());

        // Moving cell 2 onto cell 1 reorders the grid at once, and the wait covers the new order
        // being stored in POSITION.
        drag(grid, 2, 1);
        assertEquals(asList(add, "Chrome", "Sample ad", "Notes Lite"), titles(grid));
        Host.waitFor(() -> CHROME.equals(App.listAll(App.class, "POSITION").get(1).getPkgName()));
        // Back leaves edit mode but keeps the new order, and the delete badges are hidden again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(asList(add, "Chrome", "Sample ad", "Notes Lite"), titles(grid));
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.item_del).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void firstAddedAppShowsTheHintBannerUntilClosed() throws Exception {
        for (String pkg : asList(CHROME, BROWSER, WHATSAPP)) { // no default app: the grid holds the add button and ads
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName(pkg, pkg + ".Main"));
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View banner = main.get().findViewById(R.id.hint_banner);
        GridView grid = main.get().findViewById(R.id.grid_app);
        // Waits for the first layout, then pauses so the resume below reloads the grid after the
        // list screen saves a pick.
        Host.waitFor(() -> grid.getChildCount() > 0);
        main.pause();
        ActivityController<AppListActivity> list = Robolectric.buildActivity(AppListActivity.class).setup();
        RecyclerView suggest = list.get().findViewById(R.id.app_suggest);
        Host.waitFor(() -> picks(suggest).contains("YouTube"));
        // Picking YOUTUBE adds the first app, which makes the banner show on resume; its close
        // button then hides it.
        suggest.getChildAt(picks(suggest).indexOf("YouTube")).findViewById(R.id.item_img).performClick();
        list.pause().stop().destroy();
        main.resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        main.get().findViewById(R.id.bannerClose).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        main.pause().stop().destroy();
    }

    @Test
    public void dotAdSkipsThisAppAndEmptyListsWithoutCrashingAndASlotWithNoAdOpensNothing() throws Exception {
        // Ad entries in the search service's format: one for this app, marked recommended, and one
        // for another package, not recommended.
        String own = "{\"packageName\":\"com.ralrotro.vpn\",\"extInfo3\":{\"downloadRecommend\":1}}";
        String other = "{\"packageName\":\"org.example.other\",\"extInfo3\":{\"downloadRecommend\":0}}";
        String[] answer = {"{\"result\":0,\"data\":[]}"};
        // The handler reads answer[0] at request time, so the loop can change the reply between
        // DotAdManager.init() calls.
        HttpServer server = Host.serve("/service/toolSearch.do", () -> answer[0]);
        Field base = DotAdManager.class.getDeclaredField("baseUrl");
        base.setAccessible(true);
        Object stub = base.get(null);
        // Points DotAdManager's static baseUrl at the local server; the old value is restored in
        // finally.
        base.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle(() -> true); // its own ad load, with no ad
        try {
            // this app as the only recommended ad, as the only ad, and no ad (the ad between shows the answer came)
            for (String[] c : new String[][]{{own + "," + other, "org.example.other"}, {own, null},
                    {own + "," + other, "org.example.other"}, {"", null}}) {
                // Each case waits for the ad that DotAdManager settles on. Whenever the other
                // package is offered it wins, otherwise there is none, so this app is never its
                // own ad and an empty data array leaves getAd() null without an exception.
                answer[0] = "{\"result\":0,\"data\":[" + c[0] + "]}";
                DotAdManager.init();
                Host.waitFor(() -> {
                    AdData ad = DotAdManager.getAd();
                    return Objects.equals(c[1], ad == null ? null : ad.getPackageName());
                });
            }
            GridView grid = main.get().findViewById(R.id.grid_app);
            int slot = -1; // the dot-ad slot an earlier ad filled; with none held now, a tap opens nothing
            for (int i = 0; i < grid.getCount(); i++) if (((App) grid.getAdapter().getItem(i)).isAd2()) slot = i;
            // The slot is the last cell flagged isAd2, and after the final empty answer a tap on
            // it must start nothing.
            tap(grid, slot);
            assertNull(nextStarted(main.get()));
        } finally {
            main.pause().stop().destroy();
            base.set(null, stub);
            server.stop(0);
        }
    }

    /** Titles of a picker list, "*" marking the chosen ones. */
    static List<String> picks(RecyclerView list) {
        List<String> picks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, so the list must be tall enough to show every row.
            View item = list.getChildAt(i);
            picks.add(((TextView) item.findViewById(R.id.item_title)).getText()
                    + (item.findViewById(R.id.item_choose).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return picks;
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void addAppsListsSuggestedAndOtherInstalledAppsAndTapSavesOrDeletes() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = main.get().findViewById(R.id.grid_app);
        Host.waitFor(() -> grid.getChildCount() > 0);
        tap(grid, 0);
        Intent pick = nextStarted(main.get());
        main.pause();
        ActivityController<AppListActivity> list = Robolectric.buildActivity(AppListActivity.class, pick).setup();
        RecyclerView suggest = list.get().findViewById(R.id.app_suggest);
        RecyclerView others = list.get().findViewById(R.id.app_others);
        // Waits until both lists are filled. Apps already in the grid carry the star, which here
        // means CHROME among the suggestions and WHATSAPP among the others.
        Host.waitFor(() -> picks(suggest).size() == 2 && picks(others).size() == 3);
        assertEquals(asList("YouTube", "Chrome*"), picks(suggest));
        assertEquals(asList("Browser", "WhatsApp*", "Notes"), picks(others));

        View youtube = suggest.getChildAt(0).findViewById(R.id.item_img);
        // Each tap toggles the pick: the first saves an App row, the second deletes it, and the
        // third saves it again so the grid shows it on resume.
        youtube.performClick();
        assertEquals("YouTube*", picks(suggest).get(0));
        assertEquals(1, App.find(App.class, "PKG_NAME = ?", YOUTUBE).size());
        youtube.performClick();
        assertEquals(0, App.find(App.class, "PKG_NAME = ?", YOUTUBE).size());
        youtube.performClick();
        list.pause().stop().destroy();
        main.resume();
        Host.waitFor(() -> titles(grid).contains("YouTube"));
        main.pause().stop().destroy();
    }

    static List<App> apps(String... pkgs) {
        List<App> apps = new ArrayList<>();
        // Builds App rows from package names; pkgs() prints these without a star, so the second
        // argument leaves them unselected.
        for (String pkg : pkgs) apps.add(new App(pkg, false));
        return apps;
    }

    static List<String> pkgs(List<App> apps) {
        List<String> pkgs = new ArrayList<>();
        // A star is appended to selected apps, so one list of strings checks both order and
        // selection.
        for (App app : apps) pkgs.add(app.getPkgName() + (app.isSelected() ? "*" : ""));
        return pkgs;
    }

    @Test
    public void appListRulesAndReordering() {
        // Installed defaults in their order, selected; the stock browser only when Chrome is missing.
        assertEquals(asList(CHROME + "*", WHATSAPP + "*"), pkgs(AppListUtil.getDefaultAppList()));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName(CHROME, CHROME + ".Main"));
        assertEquals(asList(BROWSER + "*", WHATSAPP + "*"), pkgs(AppListUtil.getDefaultAppList()));
        // Intersect keeps the first list's order and duplicates; diff drops duplicates and the second list.
        assertEquals(asList("a", "a"), pkgs(AppListUtil.getIntersectAppList(apps("a", "b", "a"), apps("c", "a"))));
        assertEquals(asList("a", "c"), pkgs(AppListUtil.getDiffAppList(apps("a", "b", "a", "c"), apps("b", "d"))));

        // Reordering numbers the rows 0..n-1 in their stored order, closing gaps.
        List<App> rows = apps("x", "y", "z");
        for (int i = 0; i < 3; i++) {
            // Positions 7, 2 and 4 sort as y, z, x, and reorderApp renumbers them 0, 1 and 2 in
            // that order.
            rows.get(i).setPosition(new int[]{7, 2, 4}[i]);
            rows.get(i).save();
        }
        DbUtil.reorderApp();
        List<String> stored = new ArrayList<>();
        for (App app : App.listAll(App.class, "POSITION")) stored.add(app.getPkgName() + app.getPosition());
        assertEquals(asList("y0", "z1", "x2"), stored);
    }
}
