/*
 * Loads Facebook Audience Network native ads and hands them to the rest of the app through
 * EventBus. A single NativeAd posts itself when it loads, and a NativeAdsManager posts a list of
 * three ads. init must run before either load method, because both load methods dereference the
 * static fields that init assigns. Load failures are only logged.
 */
package com.ralrotro.vpn.Util;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.ralrotro.vpn.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FbAdUtil {
    static NativeAd nativeAd;
    static NativeAdsManager nativeAdsManager;
    private static final String TAG = FbAdUtil.class.getSimpleName();

    /**
     * Listener for the single NativeAd. On success it posts the Ad object itself, so subscribers
     * receive it by its runtime type rather than through a wrapper event.
     */
    static AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            Util.debug(TAG, "error: " + error.getErrorCode() + error.getErrorMessage());
            if (NetworkUtil.hasNetworkConnection()) {
                if (error.getErrorCode() != AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE)
                {
                }
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            EventBus.getDefault().post(ad);
        }

        @Override
        public void onAdClicked(Ad ad) {
            Util.debug(TAG, "click fb ad");
        }
    };

    /**
     * Listener for the manager. onAdsLoaded takes three ads from the manager in turn and posts
     * them as one List, matching the count of 3 requested in init.
     */
    static NativeAdsManager.Listener adsManagerListener = new NativeAdsManager.Listener() {
        @Override
        public void onAdsLoaded() {
            NativeAd nativeAd = nativeAdsManager.nextNativeAd();
            NativeAd nativeAd1= nativeAdsManager.nextNativeAd();
            NativeAd nativeAd2= nativeAdsManager.nextNativeAd();
            List<NativeAd> nativeAdList=new ArrayList<>();
            nativeAdList.add(nativeAd);
            nativeAdList.add(nativeAd1);
            nativeAdList.add(nativeAd2);
            EventBus.getDefault().post(nativeAdList);
        }

        @Override
        public void onAdError(AdError error) {
            Util.debug(TAG, "error: " + error.getErrorCode() + error.getErrorMessage());
        }
    };

    public static NativeAd getNativeAd() {
        return nativeAd;
    }

    public static void loadNativeAd() {
        // An IllegalStateException thrown by loadAd is logged and dropped, so callers never see
        // it.
        try {
            nativeAd.loadAd();
        }catch (IllegalStateException e)
        {
            Util.debug(TAG,e.getMessage());
        }
    }
    public static void loadNativeAdList() {
        try {
            nativeAdsManager.loadAds();
        }catch (IllegalStateException e)
        {
            Util.debug(TAG,e.getMessage());
        }
    }

    public static void init()
    {
        nativeAd = new NativeAd(MyApplication.getAppContext(), "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(adListener);

        nativeAdsManager = new NativeAdsManager(MyApplication.getAppContext(), "YOUR_PLACEMENT_ID", 3);
        nativeAdsManager.setListener(adsManagerListener);
    }
}
