/*
 * Card view that shows a loaded native ad from the com.facebook.ads library. The bigPic XML
 * attribute picks one of two layouts when the view is built, and setAd later copies the ad's
 * images and texts into the views, places the AdChoices badge and registers the call-to-action
 * button with the ad.
 */
package com.ralrotro.vpn.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.ralrotro.vpn.R;
import com.squareup.picasso.Picasso;

public class AdCardView extends CardView {

    ImageView bigPicView;
    ImageView iconView;
    TextView titleView;
    TextView bodyView;
    Button ctaButton;
    LinearLayout adChoicesContainer;
    AdChoicesView adChoicesView;
    /**
     * Fixed at construction; bigPicView is only looked up when this is true.
     */
    boolean useBigPic;

    Context context;

    public AdCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.ad_card_view);
        // It defaults to the layout without a cover image.
        useBigPic=a.getBoolean(R.styleable.ad_card_view_bigPic,false);
        a.recycle();
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(useBigPic){
            li.inflate(R.layout.ad_card_view_bigpic, this);
            bigPicView=(ImageView)findViewById(R.id.card_big_pic);
        }else
            li.inflate(R.layout.ad_card_view, this);
        // These ids are looked up in whichever layout was inflated, so both layouts share them.
        iconView=(ImageView)findViewById(R.id.card_icon);
        titleView=(TextView)findViewById(R.id.card_title);
        bodyView=(TextView)findViewById(R.id.card_des);
        ctaButton=(Button)findViewById(R.id.card_button);
        adChoicesContainer=(LinearLayout)findViewById(R.id.adchoice_view_container);
    }

    public Button getButton(){
        return ctaButton;
    }

    public void setAd(NativeAd ad){
        // A null or not yet loaded ad is ignored, and the card keeps whatever it showed before.
        if(ad!=null&&ad.isAdLoaded()){
            if(useBigPic)
                Picasso.with(context).load(ad.getAdCoverImage().getUrl()).into(bigPicView);
            Picasso.with(context).load(ad.getAdIcon().getUrl()).into(iconView);
            titleView.setText(ad.getAdTitle());
            bodyView.setText(ad.getAdBody());
            ctaButton.setText(ad.getAdCallToAction());
            adChoicesView = new AdChoicesView(context, ad, true);
            // Clearing the container first keeps repeated setAd calls from stacking several
            // badges.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView, 0);
            // Only the call-to-action button is registered, so it is the only view this method
            // hands to the ad for interaction.
            ad.registerViewForInteraction(ctaButton);
        }
    }
}
