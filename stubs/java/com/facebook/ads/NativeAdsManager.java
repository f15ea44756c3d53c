// Stand-in for Facebook Audience Network: loads the given number of placeholder native ads on the
// main looper and hands them out in turn.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {

    private final Context context;
    private final String placementId;
    private final int count;
    private final List<NativeAd> ads = new ArrayList<>();
    private int next;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int count) {
        this.context = context;
        this.placementId = placementId;
        this.count = count;
    }

    public interface Listener {

        void onAdsLoaded();

        void onAdError(AdError error);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Makes exactly count ads with no network request and never reports onAdError, unlike the real
     * manager.
     */
    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ads.clear();
            next = 0;
            for (int i = 0; i < count; i++) {
                NativeAd ad = new NativeAd(context, placementId);
                ad.loaded = true;
                ads.add(ad);
            }
            if (listener != null) {
                listener.onAdsLoaded();
            }
        });
    }

    public NativeAd nextNativeAd() {
        return ads.isEmpty() ? null : ads.get(next++ % ads.size());
    }
}
