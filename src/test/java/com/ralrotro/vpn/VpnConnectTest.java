/*
 * Robolectric tests that drive MainActivity's connect button and follow its label, toasts,
 * profiles and preferences. Setup leaves TCP mode off, makes the app the top task and waits for a
 * logged-in account with data left. The choose helper marks one Vpn row as checked and resumes the
 * screen, tap presses connect, and status reads the label. The until helper advances started work
 * on every poll before testing its condition. Tests cover the state sequence, the login and data
 * guards, the UDP-to-TCP fallback, the 60-second timeout, a stop that is not a failure, the server
 * list, and the boot and screen receivers. After each test the activity is destroyed and the four
 * setting keys are written false.
 */
package com.ralrotro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.Activity.ServerSelectionActivity;
import com.ralrotro.vpn.Model.Vpn;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;
import com.ralrotro.vpn.ovpn.VpnProfile;
import com.ralrotro.vpn.ovpn.core.OpenVPNService;
import com.ralrotro.vpn.ovpn.core.ProfileManager;
import com.ralrotro.vpn.ovpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/** The VPN tab's connect button, server list and screen/boot receiver (jobs 4, 5 and 18). */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void start() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // TCP mode off makes every connect start over UDP, which the fallback and timeout tests
        // rely on.
        PreferenceHelper.set(PreferenceHelper.SETTINGS_TCP_MODE, false);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class); // the app is in front
        // Set before the activity is built, so checks made during setup already see MainActivity
        // as the top task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup()'s account request may be answered before this account tab subscribes (a stale one may
        // take it); each resume asks again. Logged in with the backend's free data saved:
        AccountUtil.updateAccount();
        // Both conditions together give each test an account able to connect. The guard test then
        // changes login and data itself.
        Host.waitFor(() -> AccountUtil.isLogIn() && AccountUtil.getDataRemain() > 0);
    }

    @After
    public void stop() {
        // Pause, stop and destroy in lifecycle order, so no MainActivity lingers into the next
        // test.
        main.pause().stop().destroy();
        for (String key : new String[]{PreferenceHelper.SETTINGS_TCP_MODE, PreferenceHelper.SETTINGS_START_ON_BOOT,
                PreferenceHelper.SETTINGS_AUTO_DISCONNECT, PreferenceHelper.SETTINGS_AUTO_RECONNECT})
            PreferenceHelper.set(key, false); // PreferenceHelper's prefs outlive the test
    }

    /**
     * Saves every Vpn row with checked true only for vpnId, so at most one row is checked, and
     * none if no row has that id. The pause/resume lets the screen pick up the change.
     */
    private void choose(int vpnId) {
        for (Vpn vpn : Vpn.listAll(Vpn.class)) {
            vpn.setChecked(vpn.getVpnId() == vpnId);
            vpn.save();
        }
        main.pause().resume();
    }

    private void tap() {
        main.get().findViewById(R.id.imageButtonConnect).performClick();
    }

    private String status() {
        return ((TextView) main.get().findViewById(R.id.textConnectButton)).getText().toString();
    }

    /**
     * Each poll first calls Host.runStarted and only then tests the condition. Waits that call
     * Host.waitFor directly, as in the timeout test, skip that step.
     */
    private void until(BooleanSupplier done) {
        Host.waitFor(() -> {
            Host.runStarted();
            return done.getAsBoolean();
        });
    }

    /** The ovpn.ovpn template as VpnFragment filled it, read back by the API service. */
    private static VpnProfile assertConfig(String server, String port, boolean socks) {
        VpnProfile p = ProfileManager.getInstance(null).getProfiles().get(0);
        assertEquals(server + ":" + port + " socks " + socks, p.mServerName + ":" + p.mServerPort + " socks " + p.mUseSocks);
        return p;
    }

    @Test
    public void connectShowsEachStateUntilConnectedAndTapAgainDisconnects() {
        choose(2);
        List<String> texts = new ArrayList<>();
        ((TextView) main.get().findViewById(R.id.textConnectButton)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // The watcher can fire again with unchanged text, so only changes are kept. The
                // list thus holds the distinct states in order.
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) texts.add(s.toString());
            }
        });
        tap();
        until(() -> "Connected".equals(status()));
        assertEquals(Arrays.asList("Connecting…", "Speeding up…", "Going anonymous…", "Unblocking…", "Connected"), texts);
        // UDP: the socks-proxy line is commented out; LaunchVPN added the account
        assertEquals(AccountUtil.getUserId(), assertConfig("server3.example", "11940", false).mUsername);

        tap();
        // The label returns to Connect as soon as the tap is handled, before any engine report.
        assertEquals("Connect", status());
        View arrow = main.get().findViewById(R.id.button_arrow);
        until(() -> arrow.getVisibility() == View.VISIBLE); // the engine's NOPROCESS frees the list
    }

    @Test
    public void notLoggedInOrNoDataLeftToastsAndStartsNothing() {
        choose(0);
        AccountUtil.setLogIn(false);
        tap();
        // Logged out, the tap only toasts.
        assertEquals("No network", ShadowToast.getTextOfLatestToast());

        AccountUtil.setLogIn(true);
        // The amount marked used here is meant to exhaust the account, as the wait for 0 remaining
        // confirms.
        StubServers.useData(AccountUtil.getUserId(), 512000);
        AccountUtil.updateAccount();
        Host.waitFor(() -> AccountUtil.getDataRemain() == 0);
        tap();
        assertEquals("No data left", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", status());
        // Neither guard started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS); // no attempt was made, so no timeout
        assertEquals("No data left", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void udpFailureSwitchesToTcpThroughShadowsocksAndConnects() {
        // Raw SQL on the VPN table. The row with id 4 is the one chosen next, so its UDP attempt
        // fails.
        SugarRecord.executeQuery("UPDATE VPN SET UDP_PORT = ? WHERE VPN_ID = ?", "1", "4"); // UDP port closed
        choose(4);
        tap();
        // The first failure turns TCP mode on. The test waits for the second attempt, made over
        // TCP, to connect.
        until(() -> Util.isTcpMode() && "Connected".equals(status()));
        assertEquals("VPN connection failed", ShadowToast.getTextOfLatestToast());
        // Id 4 maps to server5.example. The TCP attempt uses port 11941 with socks on and the
        // profile client-ss5.json.
        assertConfig("server5.example", "11941", true);
        assertEquals("client-ss5.json", PreferenceHelper.getString(PreferenceHelper.CONNECTION_SHADOWSOCKS_PROFILE));
    }

    @Test
    public void noConnectedWithin60SecondsDisconnectsWithTheFailureToast() {
        choose(0);
        tap(); // the engine is not run here, so it reports nothing
        // The first attempt is now 30 s old.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        tap();
        tap(); // disconnect and connect again: the first attempt's timer is gone
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        // The timer counts from the third tap: at 59 s the label is still connecting. The first
        // attempt's timer, had it survived, would have fired 30 s earlier.
        assertEquals("Connecting…", status());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Connect", status());
        assertEquals("VPN connection failed", ShadowToast.getTextOfLatestToast());
        // The timeout asks the service to disconnect through a started intent with the DISCONNECT
        // action.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> OpenVPNService.DISCONNECT.equals(i.getAction())));
        // No engine runs, so the test delivers the exit report itself. The timed-out attempt is
        // judged when this report arrives.
        VpnStatus.updateStateString("EXITING", "SIGINT", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        ShadowLooper.idleMainLooper();
        assertTrue(Util.isTcpMode()); // a timed-out UDP attempt is a UDP failure: TCP is tried next
    }

    @Test
    public void stopWhileConnectingOverUdpIsNoUdpFailure() {
        choose(0);
        tap();
        tap(); // OpenVPN reports the stop it was asked for as EXITING SIGINT
        // This is the same report as in the timeout test, but it follows a user stop, so TCP mode
        // must stay off.
        VpnStatus.updateStateString("EXITING", "SIGINT", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        ShadowLooper.idleMainLooper();
        assertFalse(Util.isTcpMode());
        assertEquals("Connect", status());
    }

    @Test
    public void serverListShowsNineFlaggedServersAndChoosingOneMarksItAndConnects() {
        tap(); // no server chosen yet
        // With no server chosen, the tap opens the server list for a result. The list is built
        // from that same intent.
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        ServerSelectionActivity list = Robolectric.buildActivity(ServerSelectionActivity.class, request).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        // Expected flags in row order, nine rows in total.
        int[] flags = {R.drawable.country_flag_hk, R.drawable.country_flag_us, R.drawable.country_flag_us,
                R.drawable.country_flag_nl, R.drawable.country_flag_ie, R.drawable.country_flag_sg,
                R.drawable.country_flag_jp, R.drawable.country_flag_eu, R.drawable.country_flag_br};
        assertEquals(flags.length, rows.getCount());
        for (int i = 0; i < flags.length; i++) {
            ImageView flag = rows.getAdapter().getView(i, null, rows).findViewById(R.id.country_flag);
            assertEquals(flags[i], shadowOf(flag.getDrawable()).getCreatedFromResId());
        }

        // Position and id 6 both select the row that maps to server7.example and to the Vpn with
        // id 6.
        rows.performItemClick(null, 6, 6);
        assertTrue(rows.getAdapter().getView(6, null, rows).findViewById(R.id.status_mark_ImageView).getVisibility() == View.VISIBLE);
        // Separately built activities do not pass results to each other, so the result is handed
        // back by hand. Receiving it starts the connect.
        shadowOf(main.get()).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        until(() -> "Connected".equals(status()));
        assertConfig("server7.example", "11940", false);
        // Exactly one row, id 6, is checked afterwards.
        for (Vpn vpn : Vpn.listAll(Vpn.class)) assertEquals(vpn.getVpnId() == 6, vpn.isChecked());
    }

    @Test
    public void bootStartsTheAppScreenOffDisconnectsScreenOnReconnectsWithAnAd() {
        // All three receiver settings are on; the cleanup after the test turns them off again.
        PreferenceHelper.set(PreferenceHelper.SETTINGS_START_ON_BOOT, true);
        PreferenceHelper.set(PreferenceHelper.SETTINGS_AUTO_DISCONNECT, true);
        PreferenceHelper.set(PreferenceHelper.SETTINGS_AUTO_RECONNECT, true);
        // With start-on-boot on, the boot broadcast launches MainActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        choose(1);
        tap();
        until(() -> "Connected".equals(status()));
        // With auto-disconnect on, screen-off must bring back the Connect label and the list
        // arrow.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        View arrow = main.get().findViewById(R.id.button_arrow);
        until(() -> arrow.getVisibility() == View.VISIBLE && "Connect".equals(status()));

        // Marked destroyed before screen-on. With auto-reconnect on, the connection must still
        // come back.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
        // Clearing the log lets the count below see only logs from this reconnect.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        until(() -> "Connected".equals(status()));
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size()); // a free user sees the ad
    }
}
