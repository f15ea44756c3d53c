// Stand-in for the OpenVPN client's profile store: keeps, in memory, the one temporary profile that
// the API service makes from a config, so LaunchVPN and the engine find it by UUID or name.
package com.ralrotro.vpn.ovpn.core;

import android.content.Context;

import com.ralrotro.vpn.ovpn.VpnProfile;

import java.util.Collections;
import java.util.List;

public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();
    private VpnProfile temporary;

    public static ProfileManager getInstance(Context context) {
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        VpnProfile p = instance.temporary;
        return p != null && p.getUUIDString().equals(uuid) ? p : null;
    }

    public VpnProfile getProfileByName(String name) {
        VpnProfile p = temporary;
        return p != null && name.equals(p.mName) ? p : null;
    }

    public List<VpnProfile> getProfiles() {
        return temporary == null ? Collections.<VpnProfile>emptyList() : Collections.singletonList(temporary);
    }

    public void setTemporaryProfile(VpnProfile profile) {
        temporary = profile;
    }
}
