/*
 * Covers the news screen, the usage screen's ads, interstitials shown on resume, and the RSS
 * parser. UI tests build activities through Robolectric and wait with Host.waitFor for content
 * loaded on background threads. The interstitial test reads log lines tagged "InterstitialAd" to
 * see whether an ad was shown, changing the running task list and the pro flag in preferences
 * between resumes. The parser test serves a fixed feed from a local HTTP server and reads it back
 * over the network.
 */
package com.ralrotro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralrotro.vpn.Activity.GetMoreUsageActivity;
import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.Activity.NewsActivity;
import com.ralrotro.vpn.Model.RSSFeed;
import com.ralrotro.vpn.Model.RSSItem;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.XmlPullParserUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsAndAdsTest {

    @Before
    public void startHost() {
        Host.start();
    }

    /**
     * Reads a TextView's text below root by id, as a String for assertEquals.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void newsItemOpensNewsWhichListsTheFeedAndOpensALink() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.me_gridView);
        // The news item is the last one in the grid; with n items its position is n - 1.
        int news = grid.getAdapter().getCount() - 1;
        // performItemClick needs an item view, so the adapter builds one for that position.
        grid.performItemClick(grid.getAdapter().getView(news, null, grid), news, news);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());

        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, opened).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_rss);
        // The feed arrives asynchronously; the test waits until the adapter is set and three rows
        // are laid out.
        Host.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        View first = list.getChildAt(0);
        assertEquals("New servers in Asia", text(first, R.id.feed_title));
        assertEquals("Two more servers are online in Asia.", text(first, R.id.feed_description));
        assertEquals("Check in every day", text(list.getChildAt(2), R.id.feed_title));
        // Clicking the second row starts a view intent for that item's link.
        list.getChildAt(1).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://rss.gem.is/news/2", link.getDataString());
    }

    @Test
    public void getMoreUsageShowsInfoAndThreeAdCards() throws Exception {
        GetMoreUsageActivity activity = Robolectric.buildActivity(GetMoreUsageActivity.class).setup().get();
        assertEquals("Check in every day and share the app to get more free data.",
                text(activity.getWindow().getDecorView(), R.id.gmu_info));
        View ads = activity.findViewById(R.id.sv_adlist);
        // The ad list becomes visible only once the ads have loaded, so the test waits for that.
        Host.waitFor(() -> ads.getVisibility() == View.VISIBLE);
        for (int card : new int[]{R.id.ad_card_1, R.id.ad_card_2, R.id.ad_card_3}) {
            assertEquals("Sample ad", text(activity.findViewById(card), R.id.card_title));
        }
    }

    @Test
    public void secondResumeShowsInterstitialForFreeUsersOnly() {
        Context app = RuntimeEnvironment.getApplication();
        // The line logged when the interstitial is shown: "shown " followed by the ad unit id from
        // resources.
        String shown = "shown " + app.getString(R.string.interstitial_ad_unit_id);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first resume after creation shows no interstitial.
        ShadowLooper.idleMainLooper();
        assertFalse(shownLogged(shown));
        // A pause and a second resume show the ad for a user who is not pro.
        controller.pause().resume();
        // onResume sets the flag itself; cleared here so that only the ad's close can set it again
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, false);
        ShadowLooper.idleMainLooper();
        assertTrue(shownLogged(shown));
        // The flag cleared above is set again by the ad's close.
        assertTrue(PreferenceHelper.getBoolean(PreferenceHelper.APP_STATUS_DESTROYED));

        // Clearing the log keeps the earlier "shown" line from counting in the next checks.
        ShadowLog.clear();
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Saved so the task list can be restored after this check.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        shadowOf(manager).setTasks(Collections.emptyList()); // the app has no task: no ad
        // Screen-on is a second trigger for the ad; with no running task none is shown.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertFalse(shownLogged(shown));
        // Restored so later resumes see the app in front again.
        shadowOf(manager).setTasks(tasks);

        controller.pause().resume().pause();
        // commit writes synchronously, so the next resume already reads the user as pro.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("account_isPro", true).commit();
        controller.resume();
        ShadowLooper.idleMainLooper();
        // With the pro flag set, a resume shows no interstitial.
        assertFalse(shownLogged(shown));
    }

    private static boolean shownLogged(String message) {
        // The whole message must match, not just a prefix.
        return ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void feedParserReadsItemsOverHttpKeepsLineBreaksAndSkipsOtherElements() throws Exception {
        // The feed puts title, image, link and language at channel level, between and around the
        // items, and gives items guid, category and pubDate; only the two items may count, and
        // channel elements must not leak into them.
        String doc = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\">\n<channel>\n<title>T</title>\n"
                + "<image>\n<url>http://a.example/i.png</url>\n</image>\n"
                + "<link>http://a.example/</link>\n<item>\n<title>One</title>\n<guid>g1</guid>\n"
                + "<link>http://a.example/1</link>\n<description>First\nline</description>\n</item>\n"
                + "<language>en</language>\n<item>\n<category>c</category>\n<title>Two</title>\n"
                + "<pubDate>Tue</pubDate>\n</item>\n</channel>\n</rss>\n";
        // The body is fixed, so every request gets the same document.
        HttpServer server = Host.serve("/feed", () -> doc);
        try {
            // Parsed straight from the URL, so the fetch runs over HTTP against the local port.
            RSSFeed feed = XmlPullParserUtil.parseXml(
                    new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/feed"));
            assertEquals(2, feed.getItemCount());
            RSSItem one = feed.getAllItems().get(0);
            RSSItem two = feed.getAllItems().get(1);
            assertEquals("One", one.getTitle());
            assertEquals("http://a.example/1", one.getLink());
            // The newline inside the description is kept.
            assertEquals("First\nline", one.getDescription());
            assertEquals("Two", two.getTitle());
            assertEquals("Tue", two.getPubDate());
            // The second item has no link of its own, and the channel's link is not taken for it.
            assertNull(two.getLink());
        } finally {
            // stop(0) closes the server without waiting, even when an assertion failed.
            server.stop(0);
        }
    }
}
