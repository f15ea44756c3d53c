/*
 * Prepares the emulated device for each test and holds helpers the tests share. start() brings up
 * StubServers, routes binds for the OpenVPN API action to a fresh ExternalOpenVPNService, grants
 * the VPN permission and puts MainActivity on top of the running task list. waitFor polls the main
 * looper for conditions that background threads satisfy, runStarted turns queued start requests
 * into running components, and serve opens a local HTTP endpoint. apiService and startId are
 * static and outlive a single test in the same JVM, so start() belongs at the top of every test's
 * setup.
 */
package com.ralrotro.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.ovpn.api.ExternalOpenVPNService;
import com.ralrotro.vpn.ovpn.api.IOpenVPNAPIService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubserver.StubServers;

/**
 * The host's part of a run, what Android does on a device: the app's servers (stand-ins) are up,
 * binding the declared OpenVPN API service by its action reaches that service, the VPN
 * permission has been granted, the app's task is the running one in front, and started services
 * and activities run (runStarted).
 */
public final class Host {
    /**
     * Kept across tests so the next start() can destroy the previous service before it builds
     * another.
     */
    public static ServiceController<ExternalOpenVPNService> apiService;
    /**
     * Start id handed to startCommand; it is incremented before use, so ids begin at 1 and never
     * repeat within one JVM.
     */
    private static int startId;

    public static void start() {
        StubServers.start();
        if (apiService != null) apiService.destroy(); // the last test's service leaves VpnStatus
        Application app = RuntimeEnvironment.getApplication();
        apiService = Robolectric.buildService(ExternalOpenVPNService.class).create();
        // An intent with the interface's name as action and the app's package; a bind from the app
        // with an equal intent gets the binder that onBind returned here.
        Intent bind = new Intent(IOpenVPNAPIService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ExternalOpenVPNService.class), apiService.get().onBind(bind));
        // A null prepare result means VpnService.prepare reports that no consent dialog is needed.
        ShadowVpnService.setPrepareResult(null);
        // One task whose top activity is MainActivity, so code that asks whether the app is in
        // front gets a yes.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Idles the main looper until done holds (AsyncTasks run on real threads); fails after 10 s. */
    public static void waitFor(BooleanSupplier done) {
        // Ten second budget measured on wall-clock time.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs callbacks that worker threads have posted, before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                // The short sleep gives worker threads time to progress; each failed check costs
                // about 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates and runs every service and activity the app has started (Robolectric does neither). */
    @SuppressWarnings("unchecked")
    public static void runStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        try {
            // Each call takes the next queued start off the queue, so the loop ends once it
            // returns null.
            for (Intent i; (i = app.getNextStartedService()) != null; )
                if (i.getComponent() != null) // else a bind, answered by start()
                    Robolectric.buildService((Class<Service>) Class.forName(i.getComponent().getClassName()), i)
                            .create().startCommand(0, ++startId);
            // Activities are read from their explicit component as well and taken through create,
            // start and resume.
            for (Intent i; (i = app.getNextStartedActivity()) != null; )
                Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i)
                        .setup();
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** A server on a free local port answering path with body's text at the time; the caller stops it. */
    public static HttpServer serve(String path, Supplier<String> body) throws IOException {
        // Port 0 asks the system for a free port, which the caller reads from
        // getAddress().getPort(); backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, ex -> {
            // The supplier is asked on every request, so a body that changes between requests is
            // served as it stands.
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            // Closing the exchange ends the response after the fixed-length body.
            ex.close();
        });
        server.start();
        return server;
    }
}
