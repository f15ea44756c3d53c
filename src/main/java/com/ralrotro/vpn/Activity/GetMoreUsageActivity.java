/*
 * Explains how to get more usage, with HTML-formatted text, and shows three native ad cards once
 * an ad list arrives. onCreate hides the ad list and asks FbAdUtil to load native ads. The list
 * comes back over the default EventBus, which this activity listens to between onStart and onStop.
 * handleAdListEvent then shows the scroll view and gives each card one ad. onPause sets the shared
 * APP_STATUS_DESTROYED flag that MainActivity reads on resume.
 */
package com.ralrotro.vpn.Activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.facebook.ads.NativeAd;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.FbAdUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;
import com.ralrotro.vpn.View.AdCardView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GetMoreUsageActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ActionBar actionBar;
    private AnalyticsOne analytics;

    private TextView infoText;

    private ScrollView adListScroll;
    private AdCardView adCard1;
    private AdCardView adCard2;
    private AdCardView adCard3;

    private static final String TAG = GetMoreUsageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_more_usage);

        analytics = MyApplication.analytics;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        infoText = (TextView) findViewById(R.id.gmu_info);
        // Html.fromHtml turns the resource's markup into styled text before it is shown.
        infoText.setText(Html.fromHtml(getString(R.string.info_get_more_usage)));

        adListScroll = (ScrollView) findViewById(R.id.sv_adlist);
        // The ad area stays hidden until handleAdListEvent runs, so empty cards are never on
        // screen.
        adListScroll.setVisibility(View.GONE);
        adCard1 = (AdCardView) findViewById(R.id.ad_card_1);
        adCard2 = (AdCardView) findViewById(R.id.ad_card_2);
        adCard3 = (AdCardView) findViewById(R.id.ad_card_3);

        FbAdUtil.loadNativeAdList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Under a right-to-left layout the screen leaves to the right, otherwise to the left,
        // mirroring onResume.
        if (Util.isRtl()) {
            overridePendingTransition(R.anim.hold_on, R.anim.out_to_right);
        } else {
            overridePendingTransition(R.anim.hold_on, R.anim.out_to_left);
        }
        analytics.pagePause(this, TAG);
        analytics.sessionPause(this);
        // Setting this makes MainActivity's next onResume skip its interstitial.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
        super.onPause();
    }

    @Override
    protected void onResume() {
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
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus matches events by their runtime class, and generic types are erased, so any
     * ArrayList posted on the default bus while this screen is started arrives here. The first
     * three entries go to the three cards in order.
     */
    @Subscribe
    public void handleAdListEvent(ArrayList<NativeAd> adList) {

        adListScroll.setVisibility(View.VISIBLE);

        adCard1.setAd(adList.get(0));
        adCard2.setAd(adList.get(1));
        adCard3.setAd(adList.get(2));

    }
}
