// Stand-in for the OpenVPN client's PRNG fixes: they patch the SecureRandom seeding of old Android
// releases (4.1 - 4.3); the platforms this app runs on need none, so apply() does nothing.
package com.ralrotro.vpn.ovpn.core;

public final class PRNGFixes {
    public static void apply() {
    }
}
