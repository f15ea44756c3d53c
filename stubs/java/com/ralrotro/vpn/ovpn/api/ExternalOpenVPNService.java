// Stand-in for the OpenVPN client's API service: startVPN turns a config into a temporary profile
// and starts LaunchVPN with it; every VpnStatus state change goes to the registered callbacks.
package com.ralrotro.vpn.ovpn.api;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralrotro.vpn.ovpn.LaunchVPN;
import com.ralrotro.vpn.ovpn.VpnProfile;
import com.ralrotro.vpn.ovpn.core.OpenVPNService;
import com.ralrotro.vpn.ovpn.core.ProfileManager;
import com.ralrotro.vpn.ovpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExternalOpenVPNService extends Service implements VpnStatus.StateListener {
    private final List<IOpenVPNStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private String profileUuid;

    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public List<APIVpnProfile> getProfiles() {
            // This stub does not check the calling app, where the OpenVPN client API throws
            // SecurityException for an app the user has not allowed.
            List<APIVpnProfile> list = new ArrayList<>();
            for (VpnProfile p : ProfileManager.getInstance(ExternalOpenVPNService.this).getProfiles())
                list.add(new APIVpnProfile(p.getUUIDString()));
            return list;
        }

        @Override
        public void startVPN(String config) {
            VpnProfile profile = VpnProfile.parse(config);
            ProfileManager.getInstance(ExternalOpenVPNService.this).setTemporaryProfile(profile);
            profileUuid = profile.getUUIDString();
            startActivity(new Intent(ExternalOpenVPNService.this, LaunchVPN.class)
                    .setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(LaunchVPN.EXTRA_KEY, profileUuid)
                    .putExtra(LaunchVPN.EXTRA_HIDELOG, true));
        }

        @Override
        public Intent prepare(String packageName) {
            // The service is not exported: its only client is this app, which may always use it.
            return null;
        }

        @Override
        public Intent prepareVPNService() {
            return VpnService.prepare(ExternalOpenVPNService.this);
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void disconnect() {
            startService(new Intent(ExternalOpenVPNService.this, OpenVPNService.class)
                    .setAction(OpenVPNService.DISCONNECT));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void updateState(String state, String message, int resid, VpnStatus.ConnectionStatus level) {
        for (IOpenVPNStatusCallback callback : callbacks) {
            try {
                callback.newStatus(profileUuid, state, message, level.name());
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }
}
