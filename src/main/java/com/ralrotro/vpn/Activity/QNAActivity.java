/*
 * Shows a Q&A page: a toolbar with up navigation and a text view filled from an HTML string
 * resource. Pause and resume pick slide animations by layout direction and report page and session
 * timing to the shared analytics object. Every pause also sets the APP_STATUS_DESTROYED preference
 * flag.
 */
package com.ralrotro.vpn.Activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;

public class QNAActivity extends AppCompatActivity {

    private static final String TAG = QNAActivity.class.getSimpleName();

    private AnalyticsOne analytics;
    
    private Toolbar toolbar;
    private ActionBar actionBar;

    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qna);

        analytics = MyApplication.analytics;

        /*
         * TOOLBAR
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        infoText = (TextView) findViewById(R.id.text_qna_info);
        // Html.fromHtml turns the resource's markup into styled text before it is shown.
        infoText.setText(Html.fromHtml(getResources().getString(R.string.info_qna)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes this screen and returns to whatever started it.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // On leaving, the page slides out to the right in right-to-left layouts and to the left
        // otherwise, while the screen below holds still.
        if(Util.isRtl())
            overridePendingTransition(R.anim.hold_on,R.anim.out_to_right);
        else
            overridePendingTransition(R.anim.hold_on,R.anim.out_to_left);
        analytics.pagePause(this, TAG);
        analytics.sessionPause(this);

        // This flag is set on every pause, even when the app only goes to the background.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // On entering, the page slides in from the right in right-to-left layouts and from the
        // left otherwise, mirroring the exit in onPause.
        if(Util.isRtl())
            overridePendingTransition(R.anim.in_from_right,R.anim.hold_on);
        else
            overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
        super.onResume();
        analytics.pageResume(this, TAG);
        analytics.sessionResume(this);
    }

}
