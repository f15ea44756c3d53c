/*
 * Robolectric checks of two utility rules. The first sends the connect-fail report and reads the
 * body the stub server recorded for the /fail/ path. The second rebuilds the expected VPN password
 * with MessageDigest and compares it with AccountUtil's result.
 */
package com.ralrotro.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import stubserver.StubServers;

/** The rules the account and VPN jobs rest on: the connect-fail report and the VPN password. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Before
    public void startHost() {
        Host.start();
    }

    @Test
    public void connectFailReportReachesFailWithTheDeviceFacts() throws Exception {
        // Counting first lets the wait notice this test's report even when earlier bodies for the
        // path are still recorded.
        int before = StubServers.received("/fail/").size();
        HttpUtil.sendConnectFailResult();
        Host.waitFor(() -> StubServers.received("/fail/").size() > before);
        List<String> bodies = StubServers.received("/fail/");
        String body = bodies.get(bodies.size() - 1);
        // Field order is fixed and each value may be empty but holds no ampersand. wifi must be
        // exactly true or false. The body is the failure message, so a mismatch shows it.
        assertTrue(body, body.matches("country=[^&]*&language=[^&]*&provider=[^&]*&wifi=(true|false)"));
    }

    @Test
    public void passwordIsSha256HexOfIdAndSalt() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("device-1YOUR_PASSWORD_SALT".getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive, and %064x restores leading zeros. A digest starting
        // with a zero byte still gives 64 hex digits.
        String expected = String.format("%064x", new BigInteger(1, digest));
        // The expected value is computed independently, which pins the order: id first, then salt,
        // with no separator.
        assertEquals(expected, new AccountUtil().getPasswd("device-1"));
    }
}
