/*
 * Exercises LaunchVPN started from a shortcut intent, and SsManager's handling of the ss-local
 * child process. A listener added before each test and removed after it collects the states
 * VpnStatus reports, so the list holds only the current test's states. Profiles are set as
 * ProfileManager's temporary profile, which LaunchVPN then finds by name or UUID. The SsManager
 * test puts a shell script where the native library is looked up and counts live child processes
 * of the JVM to watch starts and stops.
 */
package com.ralrotro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanvenor.sslocal.SsManager;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.ovpn.LaunchVPN;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** LaunchVPN's shortcut start (job 20) and SsManager, which the engine runs in TCP mode. */
@RunWith(RobolectricTestRunner.class)
public class LaunchVpnTest {
    private Application app;
    /**
     * Copy-on-write list, since states can be reported from threads other than the test's.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final VpnStatus.StateListener listener = (state, message, resid, level) -> states.add(state);

    @Before
    public void start() {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        VpnStatus.addStateListener(listener);
    }

    @After
    public void stop() {
        VpnStatus.removeStateListener(listener);
    }

    /**
     * Builds LaunchVPN from an ACTION_MAIN intent with one extra and takes it through create,
     * start and resume, where it acts on the extra.
     */
    private static LaunchVPN launch(String extra, String value) {
        return Robolectric.buildActivity(LaunchVPN.class, new Intent(Intent.ACTION_MAIN).putExtra(extra, value))
                .setup().get();
    }

    private static VpnProfile temporary(String config) {
        // Parsed from config text and registered as the temporary profile, so no stored profile is
        // needed.
        VpnProfile profile = VpnProfile.parse(config);
        ProfileManager.getInstance(null).setTemporaryProfile(profile);
        return profile;
    }

    @Test
    public void shortcutByNameConnectsTheProfileWithTheAccountsCredentials() {
        // The config names one remote host and asks for auth-user-pass, so the connection needs
        // credentials.
        VpnProfile profile = temporary("client\nremote server1.example 11940\nauth-user-pass\n");
        // The name passed is the remote host given in the config above.
        LaunchVPN launch = launch(LaunchVPN.EXTRA_NAME, "server1.example");
        // Each round runs the services LaunchVPN has asked to start, since nothing else creates
        // them, and stops once CONNECTED has been reported.
        Host.waitFor(() -> {
            Host.runStarted();
            return states.contains("CONNECTED");
        });
        String user = AccountUtil.getUserId();
        // User and password are joined into one string, so a failure shows both the expected and
        // the actual pair.
        assertEquals(user + " " + new AccountUtil().getPasswd(user), profile.mUsername + " " + profile.mPassword);
        assertTrue(launch.isFinishing());
    }

    @Test
    public void unknownProfileLogsAndFinishesAndProfileWithoutRemoteShowsTheConfigError() {
        // An unknown key finishes at once, and the log holds exactly the not-found message.
        LaunchVPN unknown = launch(LaunchVPN.EXTRA_KEY, "no-such-profile");
        assertTrue(unknown.isFinishing());
        assertEquals(Collections.singletonList(app.getString(R.string.shortcut_profile_notfound)), VpnStatus.log);

        // A config without a remote still parses, but launching it shows an error dialog instead
        // of finishing.
        LaunchVPN bad = launch(LaunchVPN.EXTRA_KEY, temporary("client\nauth-user-pass\n").getUUIDString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.config_error_found), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.no_remote_defined), shadowOf(dialog).getMessage());
        assertFalse(bad.isFinishing());
        // The positive button closes the dialog, after which the activity finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(bad.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedService()); // no engine
    }

    /**
     * Only live children count, and the set taken before a start is subtracted, so other processes
     * of the JVM are ignored.
     */
    private static Set<ProcessHandle> children() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive).collect(Collectors.toSet());
    }

    @Test
    public void ssManagerIsOnePerAppAndASecondStartStopsTheFirstProcess() throws Exception {
        // the ss-local binary the app would ship, where Android puts its native libraries
        File dir = Files.createTempDirectory("lib").toFile();
        File binary = new File(dir, "libss-local.so");
        // The script execs sleep, so each start gives one child that stays alive until it is
        // stopped.
        Files.write(binary.toPath(), "#!/bin/sh\nexec sleep 30\n".getBytes());
        assertTrue(binary.setExecutable(true));
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();

        SsManager ss = SsManager.createSsManager(Robolectric.setupService(OpenVPNService.class));
        // A second call with another service returns the same instance: one manager per app.
        assertSame(ss, SsManager.createSsManager(Robolectric.setupService(OpenVPNService.class)));
        Set<ProcessHandle> others = children();
        ss.startSs("{}");
        Set<ProcessHandle> first = children();
        // Removing the processes already present leaves exactly the one ss-local started.
        first.removeAll(others);
        assertEquals(1, first.size());
        ss.startSs("{}");
        // A second start ends the first process; the test waits until none of the first set is
        // alive.
        Host.waitFor(() -> Collections.disjoint(first, children()));
        Set<ProcessHandle> second = children();
        second.removeAll(others);
        assertEquals(1, second.size());
        assertNotSame(first, second);
        ss.stopSs();
        // stopSs ends the remaining process, and the wait confirms it is gone before the test
        // ends.
        Host.waitFor(() -> Collections.disjoint(second, children()));
    }
}
