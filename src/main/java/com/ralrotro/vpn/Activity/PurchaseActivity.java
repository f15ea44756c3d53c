/*
 * Offers VIP subscriptions and a share option, runs purchases through a BillingProcessor, and
 * shows a native ad to users who are not pro. onCreate wires the price rows, the failure overlay
 * and the ad area. A click either starts a purchase or, when billing is unavailable or the user is
 * not signed in, finishes with a result that asks the caller to log in. The billing processor
 * reports back through the IBillingHandler callbacks on this activity; a completed purchase is
 * consumed, reported to the server with a plan code, and then closes the screen. An ad that loads
 * later arrives through EventBus, which is registered only between onStart and onStop.
 */
package com.ralrotro.vpn.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.github.florent37.viewanimator.ViewAnimator;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.FbAdUtil;
import com.ralrotro.vpn.Util.HttpUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;
import com.ralrotro.vpn.View.ListButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener, BillingProcessor.IBillingHandler {

    // DEBUG
    private final static String			TAG = PurchaseActivity.class.getSimpleName();


    private AnalyticsOne 				analytics;
    private Toolbar 					toolbar;
    private ActionBar 					actionBar;

    private BillingProcessor 			billingProcessor;
    /**
     * Read once in onCreate and checked on every purchase click.
     */
    private boolean 					iabAvailable;
    /**
     * Captured once at creation, so signing in elsewhere while this screen stays open does not
     * change it.
     */
    private boolean						signedIn;

    // MAIN VIEW
    private ListButton					monthButton;
    private ListButton					yearButton;
    private ListButton					shareButton;
    private ImageView					vipLogo;
    private TextView					featureText;

    // FB ADS VIEW
    private RelativeLayout				adView;
    private RelativeLayout 				adContainer;
    private LinearLayout 				adChoiceContainer;
    private AdChoicesView 				adChoicesView;
    private NativeAd 					nativeAd;

    // SHOW FAILED
    private FrameLayout					failedLayout;
    private ImageButton					closeButton;
    private Button						retryButton;

    private Context context						= this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        analytics = MyApplication.analytics;

        /*
         * toolbar
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        /*
         * IN-APPS BILLING
         */
        signedIn = AccountUtil.isSignedIn();
        // The activity is passed as the handler, so the onProductPurchased, onBillingError and
        // onBillingInitialized callbacks below all land here.
        billingProcessor = new BillingProcessor(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY", this);
        iabAvailable = BillingProcessor.isIabServiceAvailable(this);

        /*
         * MAIN VIEWS SET UP
         */
        // MONTH
        monthButton = (ListButton) findViewById(R.id.purchase_month);
        monthButton.setMode(ListButton.MODE_VERSION);
        monthButton.setTitleText(getString(R.string.purchase_month));
        monthButton.setTextView2Text("US$2.99");
        monthButton.setOnClickListener(this);
        // YEAR
        yearButton = (ListButton) findViewById(R.id.purchase_year);
        yearButton.setMode(ListButton.MODE_VERSION);
        yearButton.setTitleText(getString(R.string.purchase_year));
        SpannableString yearText = new SpannableString("US$35.88 US$24.00");
        // Characters 0 to 8 cover "US$35.88", which is struck through and greyed out, leaving
        // "US$24.00" in normal style as the offered price.
        yearText.setSpan(new StrikethroughSpan(), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearText.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearButton.setTextView2Text(yearText);
        yearButton.setOnClickListener(this);
        // SHARE
        shareButton = (ListButton) findViewById(R.id.purchase_goto_share);
        shareButton.setMode(ListButton.MODE_DEFAULT);
        shareButton.setTitleText(getString(R.string.share_title));
        shareButton.setOnClickListener(this);
        // VIP features
        featureText = (TextView) findViewById(R.id.textVipFeature);
        featureText.setText(Html.fromHtml(getString(R.string.vip_features)));
        // VIP
        vipLogo = (ImageView) findViewById(R.id.imageVipLogo);
        // The logo grows from 0 past full size to 1.06, dips to 0.96, and settles at 1 while
        // fading in over 500 ms.
        ViewAnimator.animate(vipLogo).scale(0.0f,1.06f,0.96f,1f).alpha(0.0f, 1.0f).duration(500).start();

        /*
         * SHOW FAILED
         */
        retryButton = (Button) findViewById(R.id.pfl_button);
        retryButton.setOnClickListener(this);
        closeButton = (ImageButton) findViewById(R.id.pfl_close);
        closeButton.setOnClickListener(this);
        failedLayout = (FrameLayout) findViewById(R.id.purchase_failed_layout);

        /*
         * BIND FB ADS NATIVE
         */
        // RELATIVE LAYOUT
        adView = (RelativeLayout) findViewById(R.id.ad_view);
        adContainer = (RelativeLayout) findViewById(R.id.ad_container);
        adChoiceContainer = (LinearLayout) findViewById(R.id.adchoice_view_container);

        // CHECK IS PRO
        if(!AccountUtil.isPro()) {

            // The ad area starts hidden even for non-pro users and becomes visible only once an ad
            // is bound.
            adView.setVisibility(View.GONE);
            // RETRIEVE
            nativeAd = FbAdUtil.getNativeAd();

            // A cached ad that has already loaded is bound at once; otherwise a load is started,
            // and any NativeAd posted on EventBus while this screen is started reaches
            // handleAdLoadEvent.
            if(nativeAd != null && nativeAd.isAdLoaded())
                bindNativeAd(nativeAd);
            else
                FbAdUtil.loadNativeAd();

        } else
            adView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the first chance at results from its purchase flow, and only
        // results it does not claim go to the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        // Releases the billing service connection before the activity is torn down.
        if (billingProcessor != null)
            billingProcessor.release();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Pairs with the register in onStart, so ad events posted while the screen is stopped are
        // not delivered here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Passing 0 and 0 turns off the transition animation.
        overridePendingTransition(0,0);
        analytics.pagePause(this, TAG);
        analytics.sessionPause(this);

        // This flag is set on every pause, including when the screen only moves to the background.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);

        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
        analytics.pageResume(this, TAG);
        analytics.sessionResume(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the failure overlay if it is showing, and leaves the screen only
        // when the overlay is hidden.
        if(failedLayout.getVisibility() == View.VISIBLE)
            failedLayout.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /*
             * LIST BUTTON CLICK
             */
            case R.id.purchase_month:
                analytics.capture("click_a_month");
                // A purchase needs both billing support and a signed-in user; otherwise a toast is
                // shown and the activity finishes with RESULT_OK and need_log_in_flag = true, so
                // the caller can start login.
                if(!iabAvailable || !signedIn) {
                    Util.showToast(R.string.account_toast_sign_in_first);
                    Intent data = new Intent();
                    data.putExtra("need_log_in_flag", true);
                    setResult(RESULT_OK, data);
                    PurchaseActivity.this.finish();
                } else
                    billingProcessor.purchase(this, "vip_on_month");
                break;
            case R.id.purchase_year:
                analytics.capture("click_a_year");
                if(!iabAvailable || !signedIn) {
                    Util.showToast(R.string.account_toast_sign_in_first);
                    Intent data = new Intent();
                    data.putExtra("need_log_in_flag", true);
                    setResult(RESULT_OK, data);
                    PurchaseActivity.this.finish();
                } else
                    billingProcessor.purchase(this, "vip_fee_2");
                break;
            case R.id.purchase_goto_share:
                analytics.capture("purchase_goto_share");
                // Share always takes the same path as a purchase by a signed-out user: toast,
                // log-in flag, finish.
                Util.showToast(R.string.account_toast_sign_in_first);
                Intent data = new Intent();
                data.putExtra("need_log_in_flag", true);
                setResult(RESULT_OK, data);
                PurchaseActivity.this.finish();
                break;

            /*
             * show failed click
             */
            case R.id.pfl_close:
                // Closing the overlay only hides it and leaves the purchase screen open.
                failedLayout.setVisibility(View.GONE);
                break;
            case R.id.pfl_button:
                startActivity(new Intent(this, GetMoreUsageActivity.class));
                break;
        }
    }

    /*
     * PURCHASED IAB
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        String IAB_ID = details.orderId;
        Util.debug(TAG, "orderId: " + IAB_ID);

        // The purchase is consumed straight away. The product id then picks the plan code:
        // "vip_on_month" gives VIP2 and "vip_fee_2" gives VIP3, and any other id is consumed
        // without being reported.
        billingProcessor.consumePurchase(productId);
        if(productId.equals("vip_on_month"))
            HttpUtil.addSubscribePremium(AccountUtil.getUserId(), "VIP2", IAB_ID);
        else if(productId.equals("vip_fee_2"))
            HttpUtil.addSubscribePremium(AccountUtil.getUserId(), "VIP3", IAB_ID);

        // The success toast and finish follow directly after the report call is issued.
        Toast.makeText(this, R.string.toast_purchase_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Util.debug(TAG, "PurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.e(TAG, "BillingError: " + errorCode);
        // Only the generic billing error shows a toast; every other code is only logged.
        if (errorCode == Constants.BILLING_RESPONSE_RESULT_ERROR)
            Toast.makeText(context, R.string.toast_purchase_enter_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
        Util.debug(TAG, "BillingInitialized");
    }

    /*
	 * FACEBOOK BIND NATIVE AD
	 * Binds a NativeAd object to the AdUnit layout and registers the View's clickable
	 * elements with the Facebook SDK.
	 * @param nativeAd - the NativeAd object containing the ad's assets
	 */
    private void bindNativeAd(NativeAd nativeAd) {

        // The check is repeated here because handleAdLoadEvent passes along whatever ad the event
        // carries without checking it.
        if(nativeAd != null && nativeAd.isAdLoaded()) {

            adView.setVisibility(View.VISIBLE);

            RelativeLayout parentContainer = (RelativeLayout) findViewById(R.id.ad_container);

            // Inflate AdUnit into the parent container
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // The unit is inflated against the container for its layout params but not attached,
            // then added explicitly on the next line.
            RelativeLayout adUnit = (RelativeLayout) layoutInflater.inflate(R.layout.ad_unit, parentContainer, false);
            parentContainer.addView(adUnit);

            // These lookups search adView's subtree, which holds the unit just added.
            ImageView nativeAdIcon          = (ImageView) adView.findViewById(R.id.native_ad_icon);
            TextView  nativeAdTitle         = (TextView)  adView.findViewById(R.id.native_ad_title);
            TextView  nativeAdBody          = (TextView)  adView.findViewById(R.id.native_ad_body);
            MediaView nativeAdMedia         = (MediaView) adView.findViewById(R.id.native_ad_media);

            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdBody.setText(nativeAd.getAdBody());

            // Downloading and setting the ad icon.
            NativeAd.Image adIcon = nativeAd.getAdIcon();
            NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

            // Set the Media View.
            nativeAdMedia.setNativeAd(nativeAd);

            // Add the AdChoices icon
            adChoicesView = new AdChoicesView(this, nativeAd, true);
            // Clearing first keeps repeated binds from stacking several AdChoices icons.
            adChoiceContainer.removeAllViews();
            adChoiceContainer.addView(adChoicesView, 0);

            // Register the ad container for interaction with the native ad.
            nativeAd.registerViewForInteraction(parentContainer);
        } else
            adView.setVisibility(View.GONE);
    }

    @Subscribe
    public void handleAdLoadEvent(NativeAd nativeAd) {
        // The area is shown before binding, and bindNativeAd hides it again if the ad is not
        // loaded.
        adView.setVisibility(View.VISIBLE);
        bindNativeAd(nativeAd);
    }
}
