// Stand-in for Facebook Audience Network: a native ad whose load delivers a placeholder ad on the
// main looper; its images are the app's icon, and a registered view's tap reports a click.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class NativeAd implements Ad {

    private final Context context;
    private AdListener listener;
    boolean loaded;

    /**
     * The placement ID is ignored, so every instance gets the same fixed content.
     */
    public NativeAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds on the next main-looper turn and never calls onError. The real load fetches
     * an ad over the network and can fail.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return "Sample ad";
    }

    public String getAdBody() {
        return "A placeholder ad from the ad stand-in.";
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public Image getAdIcon() {
        return new Image("android.resource://" + context.getPackageName() + "/"
                + context.getApplicationInfo().icon);
    }

    public Image getAdCoverImage() {
        return getAdIcon();
    }

    public void registerViewForInteraction(View view) {
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(this);
            }
        });
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
        Picasso.with(view.getContext()).load(image.getUrl()).into(view);
    }

    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
