/*
 * Feeds a draggable grid of App entries, drawing each one into an item_grid cell whose child views
 * are cached in an AppGridItemHolder kept as the view's tag. getView reuses or inflates a cell and
 * passes the App and its position to bind. bind reads the label and icon from the PackageManager,
 * or swaps in ad content for entries flagged as ads. The editMode flag is fixed at construction
 * and decides whether real tiles shake and show a delete button. Deleting removes the record from
 * the database and from the apps list, then posts an EventBus AppDeleteEvent; for ad tiles the
 * handler deletes nothing and posts the event with false.
 */
package com.ralrotro.vpn.Adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenor.ad.AdData;
import com.lanvenor.ad.DotAdManager;
import com.facebook.ads.NativeAd;
import com.ralrotro.vpn.Event.AppDeleteEvent;
import com.ralrotro.vpn.Model.App;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.FbAdUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.greenrobot.eventbus.EventBus;

public class AppDynamicGridAdapter extends BaseDynamicGridAdapter {
    /**
     * Set once in the constructor and read on every bind, both to choose between the
     * shake-and-delete look and the normal look and to skip registering the ad icon for clicks.
     */
    boolean editMode;
    Context context;
    /**
     * Same list object handed to the base adapter; the delete handler removes entries from it by
     * position.
     */
    List<App> apps;

    public AppDynamicGridAdapter(Context context, List<App> apps, int columnCount, boolean editMode) {
        super(context, apps, columnCount);
        this.editMode = editMode;
        this.context = context;
        this.apps = apps;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppGridItemHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root's layout params are not resolved against the
            // grid.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_grid, null);
            holder = new AppGridItemHolder(convertView);
            // Storing the holder in the tag lets a recycled cell skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (AppGridItemHolder) convertView.getTag();
        }

        App app = (App) getItem(position);
        holder.bind(app, position);
        return convertView;
    }

    /**
     * When the package manager has no such package, it falls back to the system default activity
     * icon, so the tile is never left without an image.
     */
    private Drawable loadIcon(String pkgName) {
        PackageManager pm = MyApplication.getAppContext().getPackageManager();
        Drawable d;
        try {
            d = pm.getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            d = pm.getDefaultActivityIcon();
        }
        return d;
    }

    /**
     * Flag 0 asks for no extra metadata; an unknown package leaves info null and yields the
     * literal "(blank)" label.
     */
    private String loadLabel(String pkgName) {
        PackageManager pm = MyApplication.getAppContext().getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) (info != null ? pm.getApplicationLabel(info) : "(blank)");
    }

    class AppGridItemHolder {
        public View rootView;
        public TextView titleView;
        public ImageView iconView;
        public ImageView chooseView;
        public ImageView adView;
        public ImageView deleteView;

        private AppGridItemHolder(View convertView) {
            rootView = convertView;
            titleView = (TextView) convertView.findViewById(R.id.item_title);
            iconView = (ImageView) convertView.findViewById(R.id.item_img);
            chooseView = (ImageView) convertView.findViewById(R.id.item_choose);
            adView = (ImageView) convertView.findViewById(R.id.item_ad);
            deleteView = (ImageView) convertView.findViewById(R.id.item_del);
        }

        /**
         * Every visible part is set explicitly on each call because the cell may be recycled from
         * a tile of another kind; for example, a former ad tile would otherwise keep its ad badge.
         */
        void bind(final App app, final int position){
            if(app.isAddNewApp()){
                titleView.setText(R.string.grid_add_app);
            }else {
                titleView.setText(loadLabel(app.getPkgName()));
            }

            // The add-new placeholder never shakes or shows a delete button, even in edit mode.
            if(!app.isAddNewApp()){
                if(editMode){
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);  // 加载自己定义的动画
                    iconView.startAnimation(shake);  // 开始动画
                    deleteView.setVisibility(View.VISIBLE);
                }else{
                    deleteView.setVisibility(View.GONE);
                }
            }else{
                deleteView.setVisibility(View.GONE);
            }

            //default ad view gone
            adView.setVisibility(View.GONE);

            // A recycled ad tile's icon load may still be pending.
            Picasso.with(context).cancelRequest(iconView);
            if(app.isAddNewApp()){
                iconView.setImageResource(R.drawable.ic_add);
            }else{
                iconView.setImageDrawable(loadIcon(app.getPkgName()));
            }

            // This grid never shows the selection mark, so it is hidden on every bind.
            chooseView.setVisibility(View.GONE);

            // A new listener replaces the old one on each bind and captures this bind's position.
            // It re-reads the record from the database by the id found at that list position.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApplication.analytics.capture("delete_app");

                    App targetApp = App.findById(App.class, apps.get(position).getId());
                    if (targetApp.isAd() || targetApp.isAd2()) {
                        EventBus.getDefault().post(new AppDeleteEvent(false));
                    } else {
                        targetApp.delete();
                        apps.remove(position);
                        // Both notifications are sent so the grid rebuilds from the shortened
                        // list.
                        notifyDataSetInvalidated();
                        notifyDataSetChanged();

                        EventBus.getDefault().post(new AppDeleteEvent(true));
                    }
                }
            });

            // Checked after the default icon and title are set, so an ad tile overwrites them. A
            // tile flagged as both kinds ends with the second kind's content when DotAdManager
            // returns an ad.
            if(app.isAd()){
                adView.setVisibility(View.VISIBLE);    //为图标添加广告标志
                adView.setImageResource(R.drawable.ad_coner_adchoice);

                NativeAd fbAd = FbAdUtil.getNativeAd();
                // In edit mode the icon is not registered with the ad, so tapping it while
                // rearranging or deleting does not count as an ad interaction.
                if(!editMode) {
                    fbAd.registerViewForInteraction(iconView);
                }

                // The remote icon is center-cropped to 106 by 106 pixels, with ad_placeholder
                // shown until it arrives.
                Picasso.with(context)
                        .load(fbAd.getAdIcon().getUrl())
                        .centerCrop()
                        .resize(106, 106)
                        .placeholder(R.drawable.ad_placeholder)
                        .into(iconView);

                titleView.setText(fbAd.getAdTitle());
            }

            if(app.isAd2()){
                adView.setVisibility(View.VISIBLE);

                // With no ad available, the tile keeps the package icon and label set earlier, and
                // only the badge is shown.
                AdData adData = DotAdManager.getAd();
                if (adData != null) {
                    Picasso.with(context)
                            .load(adData.getIcon())
                            .centerCrop()
                            .resize(106, 106)
                            .placeholder(R.drawable.ad_placeholder)
                            .into(iconView);

                    titleView.setText(adData.getName());
                }
            }
        }
    }
}
