// Stand-in for the OpenVPN client's launch helper: starts the engine stand-in service
// (OpenVPNService) with the profile's UUID.
package com.ralrotro.vpn.ovpn.core;

import android.content.Context;
import android.content.Intent;

import com.ralrotro.vpn.ovpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        context.startService(new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_UUID, profile.getUUIDString()));
    }
}
