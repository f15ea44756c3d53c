/*
 * Shows an interstitial ad to non-pro users by creating a fresh ad, requesting it, and showing it
 * from the load callback. The ad lives in one static field, so each call replaces the previous one
 * and the show step works on the latest. Closing an ad sets the APP_STATUS_DESTROYED preference,
 * which the screen-on receiver checks before asking for another ad.
 */
package com.ralrotro.vpn.Util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralrotro.vpn.R;

public class AdmobAdUtil {

    private static final String logTag = AdmobAdUtil.class.getSimpleName();
    private static InterstitialAd interstitialAd;

    public static void showInterstitialAd(Context context) {
        // Checked here too, so any caller gets no ad for a pro account.
        if (!AccountUtil.isPro()) {
            interstitialAd = createInterstitialAd(context);
            loadAd();
        }
    }

    private static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Showing waits for this callback, since an interstitial can be shown only after
                // it has loaded.
                showIfLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Util.debug(logTag, "Ad failed to load");
            }

            @Override
            public void onAdClosed() {
                PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
                Util.debug(logTag, "Ad closed");
            }
        });

        return interstitialAd;
    }

    private static void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        interstitialAd.loadAd(adRequest);
    }

    private static void showIfLoaded() {
        // Skips showing when the app has left the foreground during loading, so the ad does not
        // appear over another app.
        if (interstitialAd != null && interstitialAd.isLoaded() && Util.isRunningForeground()) {
            interstitialAd.show();
        } else {
            Util.debug(logTag, "Ad did not load");
        }
    }
}
