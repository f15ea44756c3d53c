/*
 * Shows the app's About screen: the installed version name, a row that opens the privacy policy
 * screen, and a row that starts an update check. Clicks from both rows reach onClick, which picks
 * an action by view id. The activity listens on the default EventBus only between onStart and
 * onStop, and when a CheckUpdateEvent arrives it asks the user whether to open the app's store
 * page. Pause and resume report the page and session to the shared analytics instance and pick
 * slide animations by layout direction.
 */
package com.ralrotro.vpn.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.ralrotro.vpn.Event.CheckUpdateEvent;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.CheckUpdateUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;
import com.ralrotro.vpn.View.ListButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = AboutActivity.class.getSimpleName();
    private Toolbar toolbar;

    private ListButton privacyPolicyButton;
    private ListButton updateButton;

    private ActionBar actionBar;
    /**
     * Taken from MyApplication.analytics, which the application's onCreate fills before any
     * activity is created.
     */
    private AnalyticsOne analytics;
    TextView versionText;
    String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        analytics = MyApplication.analytics;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Shows the up arrow, whose taps arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        versionText = (TextView) this.findViewById(R.id.textVer);

        {
            try {
                // Reads this package's own versionName with flags 0; on NameNotFoundException the
                // text view keeps its layout text. Appending an empty string would show a null
                // versionName as the text "null".
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                versionText.setText(
                        versionName + "");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        privacyPolicyButton = (ListButton) findViewById(R.id.buttonPrivacyPolicy);
        privacyPolicyButton.setTitleText(getString(R.string.activity_title_privacy_policy));
        privacyPolicyButton.setMode(ListButton.MODE_DEFAULT);
        privacyPolicyButton.setOnClickListener(this);

        updateButton = (ListButton) findViewById(R.id.buttonUpdate);
        updateButton.setTitleText(getString(R.string.about_check_update));
        updateButton.setMode(ListButton.MODE_DEFAULT);
        updateButton.setOnClickListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this activity; every item, handled or not, is still passed to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // On right-to-left layouts this screen leaves toward the right, otherwise toward the left,
        // while the revealed screen holds still.
        if (Util.isRtl()) {
            overridePendingTransition(R.anim.hold_on, R.anim.out_to_right);
        } else {
            overridePendingTransition(R.anim.hold_on, R.anim.out_to_left);
        }
        analytics.pagePause(this, TAG);
        analytics.sessionPause(this);
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Mirrors onPause: the screen enters from the right on right-to-left layouts and from the
        // left otherwise.
        if (Util.isRtl()) {
            overridePendingTransition(R.anim.in_from_right, R.anim.hold_on);
        } else {
            overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
        }
        super.onResume();
        analytics.pageResume(this, TAG);
        analytics.sessionResume(this);
    }

    @Override

    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means update events posted while the screen
        // is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override

    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonPrivacyPolicy:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
            case R.id.buttonUpdate:
                // No result comes back here; a dialog appears only if a CheckUpdateEvent later
                // reaches handleUpdateEvent.
                CheckUpdateUtil.checkUpdate();
                break;
        }
    }

    @Subscribe

    public void handleUpdateEvent(CheckUpdateEvent event) {
        // Builds a yes/cancel dialog naming the event's version, e.g. version 2.1 gives the
        // message "find update: v2.1".
        AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
        builder.setMessage("find update: v" + event.getVersion()).setTitle("find update");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName()));
                if (goToMarket.resolveActivity(getPackageManager()) != null) {
                    startActivity(goToMarket);
                    overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
                } else {
                    goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(goToMarket);
                    overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
                }

            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }
}
