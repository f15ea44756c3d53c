// Stand-in for the OpenVPN engine service. The tunnel (the openvpn process and the tun device) is
// a device and is not made here: the service reports the engine's states through VpnStatus and
// says CONNECTED when the profile's remote answers a TCP connect on its port, else EXITING with
// SIGINT. A profile with an active socks-proxy line runs SsManager with the ss-local profile named
// by the ssProfileName pref; DISCONNECT stops it and reports NOPROCESS.
package com.ralrotro.vpn.ovpn.core;

import android.content.Intent;
import android.net.VpnService;

import com.lanvenor.sslocal.SsManager;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.ovpn.VpnProfile;
import com.ralrotro.vpn.ovpn.core.VpnStatus.ConnectionStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Scanner;

public class OpenVPNService extends VpnService {
    public static final String EXTRA_UUID = "com.ralrotro.vpn.ovpn.profileUUID";
    public static final String DISCONNECT = "com.ralrotro.vpn.ovpn.DISCONNECT";
    private static final int CONNECT_TIMEOUT_MS = 4000;
    /** Counts starts and disconnects; a connect attempt reports only while it is the latest. */
    private static int attempts;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final SsManager ss = SsManager.createSsManager(this);
        final int attempt;
        synchronized (OpenVPNService.class) {
            attempt = ++attempts;
        }
        final VpnProfile profile = intent == null || DISCONNECT.equals(intent.getAction()) ? null
                : ProfileManager.get(this, intent.getStringExtra(EXTRA_UUID));
        ss.stopSs();
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return START_NOT_STICKY;
        }
        VpnStatus.updateStateString("AUTH", "", 0, ConnectionStatus.LEVEL_CONNECTING);
        VpnStatus.updateStateString("GET_CONFIG", "", 0, ConnectionStatus.LEVEL_CONNECTING);
        VpnStatus.updateStateString("ADD_ROUTES", "", 0, ConnectionStatus.LEVEL_CONNECTING);
        if (profile.mUseSocks) {
            String name = PreferenceHelper.getString(PreferenceHelper.CONNECTION_SHADOWSOCKS_PROFILE);
            try (Scanner s = new Scanner(getAssets().open(name), "UTF-8")) {
                ss.startSs(s.useDelimiter("\\A").next());
            } catch (IOException e) {
                VpnStatus.logException("ss-local profile " + name, e);
            }
        }
        new Thread() {
            @Override
            public void run() {
                boolean up;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(profile.mServerName,
                            Integer.parseInt(profile.mServerPort)), CONNECT_TIMEOUT_MS);
                    up = true;
                } catch (Exception e) {
                    up = false;
                }
                synchronized (OpenVPNService.class) {
                    if (attempt != attempts)
                        return;
                    if (up) {
                        VpnStatus.updateStateString("CONNECTED", profile.mServerName, 0,
                                ConnectionStatus.LEVEL_CONNECTED);
                        return;
                    }
                    ss.stopSs();
                    VpnStatus.updateStateString("EXITING", "SIGINT", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
                }
                stopSelf();
            }
        }.start();
        return START_NOT_STICKY;
    }
}
