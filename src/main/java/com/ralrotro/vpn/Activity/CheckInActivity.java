/*
 * Runs a check-in and shows its reward as an animated ticket. onCreate hides every ticket view,
 * shows a spinner and sends the check-in request for the current user id. The reply comes back as
 * a CheckInEvent on the default EventBus, which this activity listens to only between onStart and
 * onStop. A 408 status shows a toast and closes the screen. Any other status plays the ticket
 * animation for the returned check-in count, marks today as checked in, and lets a tap on a blank
 * area or Back shrink the ticket and then finish.
 */
package com.ralrotro.vpn.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.ralrotro.vpn.Event.CheckInEvent;
import com.ralrotro.vpn.Model.AccountInfo;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.HttpUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import javax.net.ssl.HttpsURLConnection;

public class CheckInActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = CheckInActivity.class.getSimpleName();

    private ProgressBar progressBar;

    private AnalyticsOne analytics;

    private RelativeLayout ticketLayout;

    private TextView dataText;
    private TextView freeText;
    private TextView dataGainedText;
    private TextView infoText;
    private View firstBlankView;
    private View secondBlankView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_in);

        analytics = MyApplication.analytics;

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ticketLayout = (RelativeLayout) findViewById(R.id.layout_ticket);
        // Each ticket view starts hidden; showTicket reveals it step by step as the animation
        // reaches it.
        ticketLayout.setVisibility(View.GONE);
        dataText = (TextView) findViewById(R.id.textData);
        dataText.setVisibility(View.GONE);
        freeText = (TextView) findViewById(R.id.textFree);
        freeText.setVisibility(View.GONE);
        dataGainedText = (TextView) findViewById(R.id.textDataGained);
        dataGainedText.setVisibility(View.GONE);
        infoText = (TextView) findViewById(R.id.textInfo);
        infoText.setVisibility(View.GONE);
        firstBlankView = findViewById(R.id.blankView1);
        secondBlankView = findViewById(R.id.blankView2);

        progressBar.setVisibility(View.VISIBLE);
        checkIn();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.out_fade);
        analytics.pagePause(this, TAG);
        analytics.sessionPause(this);
        // Setting this makes MainActivity's next onResume skip its interstitial.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.in_fade, 0);
        analytics.pageResume(this, TAG);
        analytics.sessionResume(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen at once; dismissTicket finishes the activity when its
        // shrink animation stops.
        dismissTicket();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so check-in results are handled only
        // while this screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void checkIn() {
        HttpUtil.addCheckIn(AccountUtil.getUserId());
    }

    /**
     * Shrinks the ticket to nothing over 200 ms and finishes the activity only after the animation
     * stops.
     */
    private void dismissTicket() {
        ViewAnimator.animate(ticketLayout)
                .scale(1.0f, 0.0f)
                .duration(200)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        CheckInActivity.this.finish();
                    }
                })
                .start();
    }

    /**
     * Plays a chained animation. The ticket pops in over 500 ms with a slight overshoot (scale 0
     * to 1.06 to 0.96 to 1), then the amount text, then the two middle texts together over 250 ms,
     * then the info text over 200 ms. Each view is made visible in the previous step's onStop, so
     * it does not appear before its own animation starts.
     */
    private void showTicket(int count) {

        ticketLayout.setVisibility(View.VISIBLE);

        ViewAnimator.animate(ticketLayout)
                .scale(0.0f, 1.06f, 0.96f, 1f)
                .alpha(0.0f, 1.0f)
                .duration(500)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        dataText.setVisibility(View.VISIBLE);
                    }
                })

                .thenAnimate(dataText)
                .scale(0.0f, 1.1f, 1.0f)
                .alpha(0.0f, 1.0f)
                .duration(500)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        freeText.setVisibility(View.VISIBLE);
                        dataGainedText.setVisibility(View.VISIBLE);
                    }
                })

                .thenAnimate(freeText)
                .alpha(0.0f, 1.0f)
                .duration(250)

                .andAnimate(dataGainedText)
                .alpha(0.0f, 1.0f)
                .duration(250)
                .onStop(new AnimationListener.Stop() {
                    @Override
                    public void onStop() {
                        infoText.setVisibility(View.VISIBLE);
                    }
                })

                .thenAnimate(infoText)
                .alpha(0.0f, 1.0f)
                .duration(200)

                .start();

        // The texts are set right after the animation starts, while the views are still hidden.
        // Count 1 shows 5M, 2 shows 10M, and 3 shows 20M, with the info string formatted with 10,
        // 20 or 30. Any other count, including 0 or 4, shows 30M and the fixed second info string.
        switch (count) {
            case 1:
                dataText.setText("5M");
                infoText.setText(String.format(getString(R.string.check_in_ticket_info), 10));
                break;
            case 2:
                dataText.setText("10M");
                infoText.setText(String.format(getString(R.string.check_in_ticket_info), 20));
                break;
            case 3:
                dataText.setText("20M");
                infoText.setText(String.format(getString(R.string.check_in_ticket_info), 30));
                break;
            default:
                dataText.setText("30M");
                infoText.setText(R.string.check_in_ticket_info_2);
                break;
        }
    }

    @Subscribe
    public void handleCheckInResult(CheckInEvent event) {

        // The spinner is hidden for every result before the status is checked.
        progressBar.setVisibility(View.GONE);

        // Only HTTP_CLIENT_TIMEOUT (408) is treated as a failure; every other status takes the
        // ticket path below and reads the event's account info.
        if (event.getStatus() == HttpsURLConnection.HTTP_CLIENT_TIMEOUT) {

            Util.showToast(R.string.toast_login_failed);
            progressBar.setVisibility(View.GONE);
            finish();

        } else {

            AccountInfo accountInfo = event.getAccountInfo();

            boolean isChecked = accountInfo.getIsCheckedInToday() == 1;

            showTicket(accountInfo.getCheckInCount());

            // The blank areas get their dismiss listeners only here, after a successful result.
            firstBlankView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTicket();
                }
            });

            secondBlankView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTicket();
                }
            });

            // Recorded after the ticket is shown, so the account state says the user checked in
            // today.
            AccountUtil.setIsCheckedToday(true);
        }
    }
}
