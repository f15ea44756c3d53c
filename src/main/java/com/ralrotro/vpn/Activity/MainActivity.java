/*
 * Hosts the app's three tabs (account, VPN, settings) in a ViewPager with custom tab views, and
 * opens on the VPN tab. onResume reads and flips the APP_STATUS_DESTROYED preference to decide
 * whether to show an interstitial ad. The other screens set that flag in onPause, and this
 * activity sets it in onDestroy. While started, the activity listens on EventBus for ad-init
 * events that start native or dot ad loading. A screen on/off receiver is registered in onCreate
 * and unregistered in onDestroy. Back is passed to the VpnFragment, which decides whether the
 * activity finishes.
 */
package com.ralrotro.vpn.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenor.ad.DotAdManager;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.facebook.appevents.AppEventsLogger;
import com.ralrotro.vpn.Event.DotAdInitEvent;
import com.ralrotro.vpn.Event.FbAdInitEvent;
import com.ralrotro.vpn.Fragment.AccountFragment;
import com.ralrotro.vpn.Fragment.SettingsFragment;
import com.ralrotro.vpn.Fragment.VpnFragment;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Receiver.StatusReceiver;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.AdmobAdUtil;
import com.ralrotro.vpn.Util.FbAdUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private AnalyticsOne analytics;

    private Toolbar toolbar;
    private ActionBar actionBar;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private TabFragmentPagerAdapter tabAdapter;
    private StatusReceiver statusReceiver;

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        analytics = MyApplication.analytics;

        setupViewPager();

        // Paired with unregisterReceiver in onDestroy, so the receiver lives as long as this
        // activity instance.
        registerScreenReceiver();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Makes the next onResume after a relaunch skip the interstitial and clear the flag.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this);
        analytics.pageResume(this, TAG);
        analytics.sessionResume(this);

        // The flag defaults to true when unset. If it is false, nothing has set it since the last
        // resume, for example after the app was only in the background, so the interstitial is
        // shown and the flag is set. If it is true, for example on return from a screen that set
        // it in onPause, no ad is shown and the flag is cleared. Each resume therefore toggles it.
        if (!PreferenceHelper.getBoolean(PreferenceHelper.APP_STATUS_DESTROYED, true)) {

            AdmobAdUtil.showInterstitialAd(context);
            PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);

        } else {
            PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, false);
        }

        AccountUtil.updateAccount();
    }

    @Override
    protected void onPause() {
        AppEventsLogger.deactivateApp(this);
        analytics.pagePause(this, TAG);
        analytics.sessionPause(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        VpnFragment fragment;

        try {
            // The fragment at index 1 of the manager's list is tried first; if it is not a
            // VpnFragment, the cast fails and the one at index 0 is used.
            fragment = (VpnFragment) getSupportFragmentManager().getFragments().get(1);
        } catch (ClassCastException ex) {
            fragment = (VpnFragment) getSupportFragmentManager().getFragments().get(0);
        }

        // The VPN fragment handles Back itself; the activity finishes only when that fragment
        // returns true.
        if (fragment.onBackPressed()) {
            finish();
        }

    }


    private void setupViewPager() {

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        tabAdapter = new TabFragmentPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(tabAdapter);
        // A limit of 3 is at least the tab count minus one, so all three fragments stay alive
        // while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);

        // setupWithViewPager builds the tabs from the adapter's titles, so the custom
        // icon-and-text views are set after it.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(tabAdapter.getTabView(i));
        }

        //设置进来就聚焦主页
        viewPager.setCurrentItem(1);
        tabLayout.getTabAt(1).select();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // A fresh view is inflated and set on the selected tab each time a page is
                // selected.
                tabLayout.getTabAt(position).setCustomView(tabAdapter.getTabView(position));

                switch (position) {
                    case 0:
                        analytics.capture("me_tab");
                        break;
                    case 1:
                        analytics.capture("vpn_tab");
                        break;
                    case 2:
                        analytics.capture("settings_tab");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        if (item.getItemId() == R.id.action_share) {

            analytics.capture("share");

            Intent intent = new Intent(this, ShareActivity.class);
            startActivity(intent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void registerScreenReceiver() {

        statusReceiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(statusReceiver, filter);
    }

    @Subscribe
    public void handleFbAdInitEvent(FbAdInitEvent event) {

        // Native ad loading starts only when the event's show flag is true; otherwise the event is
        // ignored.
        if (event.getShowFlag()) {
            FbAdUtil.loadNativeAd();
        }

    }

    @Subscribe
    public void handleDotAdInitEvent(DotAdInitEvent event) {

        // The dot ad manager is set up only when the event allows it.
        if (event.getShowFlag()) {
            DotAdManager.init();
        }

    }


    /**
     * An inner class, so its field initialisers can call the outer activity's getString. Titles
     * and icons are indexed by the same position as getItem: 0 account, 1 VPN, 2 settings.
     */
    public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        final int tabCount = 3;
        private String titles[] = new String[]{
                getString(R.string.tab_account),
                getString(R.string.tab_vpn),
                getString(R.string.tab_settings)
        };

        private int icons[] = new int[]{
                R.drawable.ic_tab_me,
                R.drawable.ic_tab_home,
                R.drawable.ic_tab_settings
        };

        Context context;

        public TabFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        /**
         * Builds a new fragment per position; a position outside 0 to 2 returns null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment result = null;

            switch (position) {
                case 0:
                    result = AccountFragment.newInstance();
                    break;

                case 1:
                    result = VpnFragment.newInstance();
                    break;

                case 2:
                    result = SettingsFragment.newInstance();
                    break;

                default:
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * Inflates the tab layout without a parent and fills its text and icon from the arrays at
         * this position, so the position must be 0 to 2.
         */
        public View getTabView(int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_tab, null);
            TextView textView = (TextView) view.findViewById(R.id.textTab);
            textView.setText(titles[position]);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageTab);
            imageView.setImageResource(icons[position]);
            return view;
        }

    }
}
