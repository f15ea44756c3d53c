// Stand-in for the ss-local socket protector: ss-local hands it the sockets it opens so that the
// VpnService keeps them out of the tunnel. No ss-local runs on this host (see SsLocalProcess), so
// the thread has nothing to protect and waits until stopped.
package com.lanvenor.sslocal;

import android.net.VpnService;

public class SsProtector extends Thread {
    public SsProtector(VpnService vpnService) {
        super("SsProtector");
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            // stopThread
        }
    }

    public void stopThread() {
        interrupt();
    }
}
