package com.ralrotro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.ralrotro.vpn.ovpn.api.ExternalOpenVPNService;
import com.ralrotro.vpn.ovpn.api.IOpenVPNAPIService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/**
 * The host's part of a run, what Android does on a device: the app's servers (stand-ins) are up,
 * binding the declared OpenVPN API service by its action reaches that service, and the VPN
 * permission has been granted.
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
    }

    /** Idles the main looper until the condition holds, trying every 20 ms for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
