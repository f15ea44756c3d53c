/*
 * Shows the stored VPN servers in a list, lets the user pick one, and can ping every server to
 * rate it. A row click marks only that server as checked, saves all rows, and returns the chosen
 * index with a connect flag to the caller before closing. The speed test button resets every
 * status and starts one background task per server. Each task hands its ping result to the
 * main-thread handler, which rates and saves that server and records its timings. When the task
 * for the server with id 9 ends, an event is posted and the gathered timings are sent as JSON;
 * that subscription is live only between onStart and onStop.
 */
package com.ralrotro.vpn.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.paping.Paping;
import com.google.gson.Gson;
import com.ralrotro.vpn.Adapter.VpnListAdapter;
import com.ralrotro.vpn.Event.SpeedTestEvent;
import com.ralrotro.vpn.Model.SpeedTestInfo;
import com.ralrotro.vpn.Model.Vpn;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.HttpUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ServerSelectionActivity extends AppCompatActivity {

  private static final String tag = ServerSelectionActivity.class.getSimpleName();
  private Toolbar toolbar;
  private ActionBar actionBar;
  private AnalyticsOne analytics;
  private Gson gson;
  private Button speedTestButton;

  // UI elements
  private ListView listView;
  private VpnListAdapter vpnAdapter;
  /**
   * Index of the clicked row, sent back to the caller as selectedProfileID and used in the
   * analytics event name.
   */
  private int selectedPosition = 0;

  // vpn servers shown in the list
  List<Vpn> vpns = new ArrayList<>();

  // handler to handle message from ping thread
  Handler handler = new Handler() {
    // Runs on the main thread, so the ping tasks never touch the list or adapter themselves; every
    // status change from a ping arrives here as message 0.
    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          String result = msg.getData().getString("RESULT");
          int id = msg.getData().getInt("ID");
          // A null ping result leaves the server at status 1, the same rating as a poor result,
          // and records no timings.
          int status = 1;
          if (result != null) {
            // result holds the fail rate, such as 0%, followed by the average time
            String[] strings = result.split(", ");
            String stringFailRate = strings[0];
            float failRate = Float.parseFloat(stringFailRate.substring(0, stringFailRate
                .lastIndexOf("%")));
            float averageTime = Float.parseFloat(strings[1]);
            addSpeedTestInfo(id, averageTime, failRate);
            // Rating from the parsed values: "80%, 50" gives status 1 because of the fail rate,
            // "10%, 200" gives 2, and "0%, 45" gives 3.
            if (failRate >= 75f || averageTime >= 300f) {
              status = 1;
            } else if (averageTime >= 150f) {
              status = 2;
            } else {
              status = 3;
            }
          }
          // The ID is used as an index into vpns, so each server's vpn id must equal its position
          // in the list.
          Vpn vpn = vpns.get(id);
          vpn.setStatus(status);
          // Saving stores the new status in the database, so the rating is kept after the screen
          // closes.
          vpn.save();
          vpnAdapter.notifyDataSetChanged();
          break;
      }
    }
  };
  /**
   * Filled by the handler only for non-null ping results, cleared at the start of each speed test
   * run, and read when the finishing event arrives.
   */
  private List<SpeedTestInfo> speedTestInfos = new ArrayList<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_server_selection);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(this.toolbar);
    this.actionBar = getSupportActionBar();
    this.actionBar.setDisplayHomeAsUpEnabled(true);
    this.actionBar.setDisplayShowTitleEnabled(false);
    speedTestButton = (Button) findViewById(R.id.buttonSpeedTest);
    listView = (ListView) findViewById(R.id.listView);
    // The adapter is given this same list, so notifyDataSetChanged shows changes made to its items
    // in place.
    vpns = Vpn.listAll(Vpn.class);
    gson = new Gson();
    vpnAdapter = new VpnListAdapter(this, vpns);
    listView.setAdapter(vpnAdapter);
    analytics = MyApplication.analytics;
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        // Clears the check on every other row so exactly one server stays checked.
        for (int i = 0; i < vpns.size(); i++) {
          if (i == position) {
            vpns.get(i).setChecked(true);
          } else {
            vpns.get(i).setChecked(false);
          }
        }
        // Saves all rows in one transaction so the old and new checked flags are stored together.
        SugarRecord.saveInTx(vpns);
        vpnAdapter.notifyDataSetChanged();
        Intent intent = new Intent();
        intent.putExtra("connectFlag", true);
        intent.putExtra("selectedProfileID", selectedPosition);
        setResult(RESULT_OK, intent);
        // Event names count from 1, so row 0 is captured as server_1.
        analytics.capture("server_" + (selectedPosition + 1));
        finish();
      }
    });
    speedTestButton.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        analytics.capture("speed_test");
        startSpeedTests();
      }
    });
  }

  /**
   * The slide-out direction follows the layout direction, going right in right-to-left locales;
   * the screen also flags the app status as destroyed and finishes on every pause.
   */
  @Override protected void onPause() {
    if (Util.isRtl()) {
      overridePendingTransition(R.anim.hold_on, R.anim.out_to_right);
    } else {
      overridePendingTransition(R.anim.hold_on, R.anim.out_to_left);
    }
    setResult(RESULT_CANCELED, new Intent());
    analytics.pagePause(this, tag);
    analytics.sessionPause(this);
    PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
    super.onPause();
    finish();
  }

  @Override protected void onResume() {
    if (Util.isRtl()) {
      overridePendingTransition(R.anim.in_from_right, R.anim.hold_on);
    } else {
      overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
    }
    super.onResume();
    analytics.pageResume(this, tag);
    analytics.sessionResume(this);
  }

  @Override protected void onStart() {
    super.onStart();
    // Registered here and unregistered in onStop, so a speed-test event posted while the screen is
    // stopped is not handled.
    EventBus.getDefault().register(this);
  }

  @Override protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  private void startSpeedTests() {
    this.speedTestInfos.clear();
    for (int i = 0; i < this.vpns.size(); i++) {
      // Status -1 marks each server as under test until its ping result arrives; these values are
      // not saved here, only when the handler saves each server.
      this.vpns.get(i).setStatus(-1);
    }
    this.vpnAdapter.notifyDataSetChanged();
    for (int i = 0; i < this.vpns.size(); i++) {
      // One task per server; they may finish in any order, each sending its own message to the
      // handler.
      new SpeedTestTask().execute(this.vpns.get(i));
    }
  }

  public class SpeedTestTask extends AsyncTask<Vpn, Boolean, Boolean> {

    /**
     * Pings the server's TCP port on a worker thread and passes the result string, possibly null,
     * with the server's vpn id to the handler.
     */
    @Override protected Boolean doInBackground(Vpn... params) {
      Vpn vpn = params[0];
      Message msg = handler.obtainMessage(0);
      Bundle bundle = new Bundle();
      bundle.putString("RESULT", Paping.instance
          .paping(vpn.getAddress(), vpn.getTcpPort(), 1000, 1));
      bundle.putInt("ID", vpn.getVpnId());
      msg.setData(bundle);
      handler.sendMessage(msg);
      // Only the task whose server id is 9 returns true, which triggers the upload in
      // onPostExecute.
      if (vpn.getId() == 9) {
        return true;
      }
      return false;
    }

    @Override protected void onPostExecute(Boolean aBoolean) {
      super.onPostExecute(aBoolean);
      if (aBoolean) {
        // the server with id 9 is taken as the last one of the speed tests
        EventBus.getDefault().post(new SpeedTestEvent());
      }
    }
  }

  /**
   * The server name is a fixed prefix plus id + 1, so id 0 gives the prefix followed by 1, and it
   * is tagged with the country from Util.
   */
  private void addSpeedTestInfo(int id, float averageTime, float failRate) {
    String country = Util.getCountry();

    SpeedTestInfo speedTestInfo = new SpeedTestInfo("discuss" + (id + 1), country, averageTime, failRate);
    this.speedTestInfos.add(speedTestInfo);
  }

  @Subscribe
  public void sendSpeedTestResult(SpeedTestEvent event) {
    // Nothing is sent when no ping produced a result.
    if (!this.speedTestInfos.isEmpty()) {
      // Builds {"username": ..., "speedtest": [{"countryCode", "serverName", "averageTime",
      // "failRate"}, ...]} with one object per recorded result.
      JSONStringer jsonStringer = new JSONStringer();
      try {
        jsonStringer.object();
        jsonStringer.key("username").value(AccountUtil.getUserId());
        jsonStringer.key("speedtest");
        jsonStringer.array();
        for (int i = 0; i < this.speedTestInfos.size(); ++i) {
          SpeedTestInfo speedTestInfo = this.speedTestInfos.get(i);
          jsonStringer.object();
          jsonStringer.key("countryCode").value(speedTestInfo.getCountryCode());
          jsonStringer.key("serverName").value(speedTestInfo.getServerName());
          jsonStringer.key("averageTime").value(speedTestInfo.getAverageTime());
          jsonStringer.key("failRate").value(speedTestInfo.getFailRate());
          jsonStringer.endObject();
        }
        jsonStringer.endArray();
        jsonStringer.endObject();
        String jsonData = jsonStringer.toString();
        Log.i(tag, jsonData);
        HttpUtil.sendSpeedTestResult(jsonData);
        // The same JSON is parsed back into a JSONObject for analytics; any failure here or above
        // is only printed.
        this.analytics.capture("speedtest", new JSONObject(jsonData));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
