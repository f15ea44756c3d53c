/*
 * Robolectric tests of the server list's speed test. One test runs the test over every stored
 * server, then checks the status saved for each and the results posted to the server. The other
 * drives the activity's handler directly to check how a fail rate and a time map to a status. The
 * class sits in the activity's package so it can reach the activity's vpns list and handler.
 */
package com.ralrotro.vpn.Activity;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;

import com.ralrotro.vpn.Host;
import com.ralrotro.vpn.Model.Vpn;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

import stubserver.StubServers;

/** Job 6: the speed test on the server list (in this package for the activity's handler). */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    @Before
    public void startHost() {
        Host.start();
    }

    @Test
    public void speedTestRatesEveryServerSavesAndPostsTheResults() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup(); // the VPN tab seeds the 9 servers
        int closedPort;
        // Binding port 0 and then closing the socket yields a local port that nothing listens on,
        // for the one server that must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Saved with id 9 so it is the last of the nine servers listed and compared below.
        Vpn closed = new Vpn(8, "Sao Paulo - Brazil", "SP,BR", "BR", "server9.example", 11940, closedPort);
        closed.setId(9L);
        closed.save();
        // Counts earlier posts so the wait below detects the post made by this run.
        int posted = StubServers.received("/speedtest/").size();
        ServerSelectionActivity activity = Robolectric.buildActivity(ServerSelectionActivity.class).setup().get();

        activity.findViewById(R.id.buttonSpeedTest).performClick();
        // The click marks all nine servers with status -1 before any result arrives.
        assertEquals(9, activity.vpns.size());
        for (Vpn vpn : activity.vpns) {
            assertEquals(-1, vpn.getStatus());
        }

        Host.waitFor(() -> StubServers.received("/speedtest/").size() > posted);
        List<Vpn> saved = Vpn.listAll(Vpn.class);
        for (int i = 0; i < 9; i++) {
            // The unreachable last server ends with status 1 and the eight reachable ones with 3,
            // and these values are read back from the database.
            assertEquals(saved.get(i).getAddress(), i == 8 ? 1 : 3, saved.get(i).getStatus());
        }
        // The first post after the earlier count belongs to this run; it carries the device id and
        // one result per server.
        JSONObject json = new JSONObject(StubServers.received("/speedtest/").get(posted));
        assertEquals(MyApplication.getAnalyticsDeviceId(), json.getString("username"));
        JSONArray results = json.getJSONArray("speedtest");
        assertEquals(9, results.length());
        for (int i = 0; i < 9; i++) {
            JSONObject result = results.getJSONObject(i);
            boolean isClosed = result.getString("serverName").equals("discuss9");
            // The closed server reports a 100 percent fail rate and every other server 0.
            assertEquals(isClosed ? 100.0 : 0.0, result.getDouble("failRate"), 0.001);
        }
    }

    @Test
    public void failRateAndTimeMapToPoorNormalOrGood() {
        new Vpn(0, "Hong Kong", "HK", "HK", "server1.example", 11940, 11941).save();
        ServerSelectionActivity activity = Robolectric.buildActivity(ServerSelectionActivity.class).setup().get();
        // Each result is a fail percentage and a time, and null stands for no result. The cases
        // sit on the boundaries: 74.99%/149.99 gives 3, 75.00% gives 1, a time of 300.00 gives 1,
        // 299.99 and 150.00 give 2, and null gives 1.
        String[] results = {"74.99%, 149.99", "75.00%, 0.00", "0.00%, 300.00", "0.00%, 299.99", "0.00%, 150.00", null};
        int[] statuses = {3, 1, 1, 2, 2, 1};
        for (int i = 0; i < results.length; i++) {
            Message msg = activity.handler.obtainMessage(0);
            Bundle data = new Bundle();
            data.putString("RESULT", results[i]);
            data.putInt("ID", 0);
            msg.setData(data);
            // The message is handled synchronously, and both the in-memory list and the saved row
            // must carry the new status.
            activity.handler.handleMessage(msg);
            assertEquals(results[i], statuses[i], activity.vpns.get(0).getStatus());
            assertEquals(statuses[i], Vpn.listAll(Vpn.class).get(0).getStatus());
        }
    }
}
