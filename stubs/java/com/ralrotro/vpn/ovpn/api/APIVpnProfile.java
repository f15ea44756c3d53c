// Stand-in for the OpenVPN client API's profile entry: what getProfiles() lists of a profile.
package com.ralrotro.vpn.ovpn.api;

public class APIVpnProfile {
    public final String mUUID;

    public APIVpnProfile(String uuid) {
        mUUID = uuid;
    }
}
