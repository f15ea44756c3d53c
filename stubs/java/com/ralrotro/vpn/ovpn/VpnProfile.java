// Stand-in for the OpenVPN client's profile: the parts of an OpenVPN config this app's code and the
// engine stand-in read (first remote and its port, auth-user-pass, an active socks-proxy line).
package com.ralrotro.vpn.ovpn;

import android.content.Context;
import android.text.TextUtils;

import com.ralrotro.vpn.R;

import java.util.UUID;

public class VpnProfile {
    private final String mUuid = UUID.randomUUID().toString();
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mAuthUserPass;
    public boolean mUseSocks;
    public String mUsername;
    public String mPassword;
    public String mTransientPW;

    /**
     * Reads an OpenVPN config text; a line starting with "#" or ";" is a comment. The first remote
     * wins, names the profile, and its port, when given, overrides the "port" line.
     */
    public static VpnProfile parse(String config) {
        VpnProfile p = new VpnProfile();
        String remotePort = null;
        for (String line : config.split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("remote") && w.length > 1 && p.mServerName == null) {
                p.mName = p.mServerName = w[1];
                remotePort = w.length > 2 ? w[2] : null;
            } else if (w[0].equals("port") && w.length > 1) {
                p.mServerPort = w[1];
            } else if (w[0].equals("auth-user-pass")) {
                p.mAuthUserPass = true;
            } else if (w[0].equals("socks-proxy")) {
                p.mUseSocks = true;
            }
        }
        if (remotePort != null)
            p.mServerPort = remotePort;
        return p;
    }

    public String getUUIDString() {
        return mUuid;
    }

    /** Returns R.string.no_error_found, or the string id of what is wrong. */
    public int checkProfile(Context context) {
        return mServerName == null ? R.string.no_remote_defined : R.string.no_error_found;
    }

    /** Returns 0 when nothing has to be asked, else the string id of what is missing. */
    public int needUserPWInput(boolean ignoreTransient) {
        String pw = ignoreTransient || mTransientPW == null ? mPassword : mTransientPW;
        return mAuthUserPass && (mUsername == null || TextUtils.isEmpty(pw)) ? R.string.state_user_vpn_password : 0;
    }
}
