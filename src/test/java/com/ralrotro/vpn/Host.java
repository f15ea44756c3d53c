package com.ralrotro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.ovpn.api.ExternalOpenVPNService;
import com.ralrotro.vpn.ovpn.api.IOpenVPNAPIService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * The host's part of a run, what Android does on a device: the app's servers (stand-ins) are up,
 * binding the declared OpenVPN API service by its action reaches that service, and the VPN
 * permission has been granted; the app's task is the running one in front.
 */
public final class Host {
    public static ServiceController<ExternalOpenVPNService> apiService;

    public static void start() {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        apiService = Robolectric.buildService(ExternalOpenVPNService.class).create();
        Intent bind = new Intent(IOpenVPNAPIService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ExternalOpenVPNService.class), apiService.get().onBind(bind));
        ShadowVpnService.setPrepareResult(null);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on real threads), ~10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
