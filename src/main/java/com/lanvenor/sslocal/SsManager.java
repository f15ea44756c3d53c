/*
 * Keeps one manager per application context and uses it to drive a protector thread and a local
 * process for a VPN service. createSsManager returns the cached manager for the service's
 * application context, creating one on first use, or null if the service is null. startSs first
 * stops whatever is running, then starts a new protector and, when one is created, the local
 * process with the option string. stopSs stops both and clears the references.
 */
package com.lanvenor.sslocal;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SsManager {
    final private static Map<Context, SsManager> managersByContext = new HashMap<>();
    private SsProtector protector;
    private VpnService vpnService;
    private SsLocalProcess localProcess;
    private Context appContext;

    public SsManager(VpnService service) {
        vpnService = service;
        appContext = service.getApplicationContext();
    }

    synchronized static public SsManager createSsManager(VpnService vpnService) {
        SsManager ssManager = null;
        if (vpnService == null) {
            Log.e("SsManager", "SsManager.createSsLocal got a null context object!");
        } else {
            synchronized (managersByContext) {
                Context appContext = vpnService.getApplicationContext();
                // A later service with the same application context gets the first manager, which
                // keeps using the VpnService it was built with.
                if (!managersByContext.containsKey(appContext)) {
                    ssManager = new SsManager(vpnService);
                    managersByContext.put(appContext, ssManager);
                } else {
                    ssManager = managersByContext.get(appContext);
                }
            }
        }
        return ssManager;
    }

    public void startSs(String optionString) {
        stopSs();

        protector = new SsProtector(vpnService);
        protector.start();

        localProcess = SsLocalProcess.createSsLocal(appContext);
        if (localProcess != null) {
            localProcess.start(appContext, optionString);
        }
    }

    public void stopSs() {
        if (protector != null) {
            protector.stopThread();
            protector = null;
        }

        if (localProcess != null) {
            localProcess.destroy();
            localProcess = null;
        }
    }
}
