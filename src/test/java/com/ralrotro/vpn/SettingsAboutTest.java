/*
 * Robolectric tests for MainActivity's settings entries, the About and privacy policy screens, and
 * the store version check. The first test taps each of four switch rows and checks the stored
 * preference and the drawn switch image. It then resets them through the confirmation dialog and
 * follows the intents the feedback, rate, about and Q&A entries start. The second test reads
 * About's version label, opens the policy screen from About's own intent, and runs the update
 * check against three store answers: newer, equal, and no server at all. The third test calls the
 * private version comparison by reflection. Preferences persist between tests, so the tests turn
 * settings back off, and the finally block restores the store servers.
 */
package com.ralrotro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ralrotro.vpn.Activity.AboutActivity;
import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.Activity.PrivacyPolicyActivity;
import com.ralrotro.vpn.Activity.QNAActivity;
import com.ralrotro.vpn.Util.CheckUpdateUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.View.ListButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    /**
     * The rate entry opens this address while nothing resolves a market: link, and the update
     * dialog's positive button opens it too.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.ralrotro.vpn";
    /**
     * KEYS and ROWS are parallel arrays: index i pairs a preference key with the row whose switch
     * writes it. Both must keep the same order and length 4, because the loops walk them together.
     */
    private static final String[] KEYS = {PreferenceHelper.SETTINGS_START_ON_BOOT,
            PreferenceHelper.SETTINGS_AUTO_DISCONNECT, PreferenceHelper.SETTINGS_TCP_MODE,
            PreferenceHelper.SETTINGS_AUTO_RECONNECT};
    private static final int[] ROWS = {R.id.settings_start_on_boot, R.id.settings_auto_disconnect,
            R.id.settings_tcp_mode, R.id.settings_auto_reconnect};

    @Before
    public void startHost() {
        Host.start();
    }

    /**
     * Gives the resource id the row's switch drawable was loaded from, so a test can tell
     * switcher_open from switcher_close without comparing bitmaps.
     */
    private static int shownSwitch(Activity activity, int row) {
        return shadowOf(((ListButton) activity.findViewById(row)).getSwitch().getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call takes the next started intent off the shadow's queue, or null if there is none.
     * Calls in a row therefore see successive starts, not the same one.
     */
    private static Intent clickAndNext(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsSwitchesPersistRestoreAndEntriesOpenTheirScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Assumes all four keys start false. Each tap must both persist true and swap the image to
        // switcher_open.
        for (int i = 0; i < 4; i++) {
            ((ListButton) activity.findViewById(ROWS[i])).getSwitch().performClick();
            assertTrue(PreferenceHelper.getBoolean(KEYS[i]));
            assertEquals(R.drawable.switcher_open, shownSwitch(activity, ROWS[i]));
        }
        // Writes TCP mode off without going through the UI. Only the pause/resume below makes the
        // screen reread it, and start-on-boot must still show switcher_open.
        PreferenceHelper.set(PreferenceHelper.SETTINGS_TCP_MODE, false);
        controller.pause().resume();
        assertEquals(R.drawable.switcher_close, shownSwitch(activity, R.id.settings_tcp_mode));
        assertEquals(R.drawable.switcher_open, shownSwitch(activity, R.id.settings_start_on_boot));

        activity.findViewById(R.id.buttonReset).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirmation posted to the main looper before the switches are
        // checked.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 4; i++) {
            // The default of true makes this pass only if the reset wrote false. A removed key
            // would read back true.
            assertFalse(PreferenceHelper.getBoolean(KEYS[i], true));
            assertEquals(R.drawable.switcher_close, shownSwitch(activity, ROWS[i]));
        }
        ((ListButton) activity.findViewById(ROWS[0])).getSwitch().performClick(); // a tap turns it on again
        assertTrue(PreferenceHelper.getBoolean(KEYS[0]));
        // Puts start-on-boot back off so it does not carry into later tests.
        PreferenceHelper.set(KEYS[0], false);

        Intent feedback = clickAndNext(activity, R.id.feedback);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        // With nothing registered for market: links, the rate entry falls back to the web page.
        assertEquals(STORE_PAGE, clickAndNext(activity, R.id.rate).getDataString());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralrotro.vpn"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        // Now one activity resolves the market intent, so the same rate entry must open the market
        // link instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals(market.getDataString(), clickAndNext(activity, R.id.rate).getDataString());
        assertEquals(AboutActivity.class.getName(), clickAndNext(activity, R.id.about).getComponent().getClassName());
        assertEquals(QNAActivity.class.getName(), clickAndNext(activity, R.id.qna).getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionPolicyAndChecksTheStoreVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The installed version is 1.0.0. The store answers below are compared against this value.
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.textVer)).getText().toString());
        Intent policy = clickAndNext(about, R.id.buttonPrivacyPolicy);
        // The policy screen is built from the intent About started, so the test covers what About
        // passes along.
        PrivacyPolicyActivity policyScreen = Robolectric.buildActivity(PrivacyPolicyActivity.class, policy).setup().get();
        assertEquals(policyScreen.getString(R.string.activity_title_privacy_policy), policyScreen.getSupportActionBar().getTitle());
        assertFalse(((TextView) policyScreen.findViewById(R.id.text_qna_info)).getText().toString().isEmpty());

        try {
            // The store version the check receives follows this property. The finally block clears
            // it and restarts the servers so later tests get the defaults.
            System.setProperty("stubserver.storeVersion", "1.0.1");
            about.findViewById(R.id.buttonUpdate).performClick();
            // The check answers asynchronously, so the test waits for the dialog instead of
            // asserting right after the click.
            Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            // 1.0.1 is newer than 1.0.0, so the dialog names the new version, and its positive
            // button opens the web store page.
            assertEquals("find update: v1.0.1", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(STORE_PAGE, shadowOf(about).getNextStartedActivity().getDataString());

            // 1.0.0 is not older than 1.0.0, so the check ends with the latest-version toast.
            System.setProperty("stubserver.storeVersion", "1.0.0");
            about.findViewById(R.id.buttonUpdate).performClick();
            Host.waitFor(() -> "You are the latest version".equals(ShadowToast.getTextOfLatestToast()));

            // With the servers stopped, the request fails and must end in the network-error toast.
            StubServers.stop();
            about.findViewById(R.id.buttonUpdate).performClick();
            Host.waitFor(() -> about.getString(R.string.toast_network_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("stubserver.storeVersion");
            StubServers.start();
        }
    }

    @Test
    public void storeVersionOrderIsNumericPerPartAndPadsWithZeros() throws Exception {
        // isOlderVersion is private and static, so it is reached by reflection. invoke takes null
        // as the receiver and returns the result boxed.
        Method older = CheckUpdateUtil.class.getDeclaredMethod("isOlderVersion", String.class, String.class);
        older.setAccessible(true);
        // Missing parts count as zero: 1.2 equals 1.2.0, so neither is older in either direction.
        assertFalse((Boolean) older.invoke(null, "1.2", "1.2.0"));
        assertFalse((Boolean) older.invoke(null, "1.2.0", "1.2"));
        // Parts compare as numbers, not text: 9 < 10, so 1.9 is older than 1.10.
        assertTrue((Boolean) older.invoke(null, "1.9", "1.10"));
        assertFalse((Boolean) older.invoke(null, "1.10", "1.9"));
        // 1.2 padded to 1.2.0 is below 1.2.1 in the last part.
        assertTrue((Boolean) older.invoke(null, "1.2", "1.2.1"));
        // A store answer that is not a numeric version never counts as newer.
        assertFalse((Boolean) older.invoke(null, "1.2", "Varies with device"));
    }
}
