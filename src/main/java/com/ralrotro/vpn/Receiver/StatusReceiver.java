/*
 * Reacts to system broadcasts for boot completion and for the screen turning off or on, using
 * stored settings to decide what to do. On boot it opens the main screen if start-on-boot is
 * enabled. On screen off it posts a stop-VPN event when auto-disconnect is on; on screen on it
 * posts a start-VPN event when auto-reconnect is on and may show an interstitial ad. Events go
 * through the default EventBus, so its subscribers do the actual VPN work.
 */
package com.ralrotro.vpn.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.Event.StartVpnEvent;
import com.ralrotro.vpn.Event.StopVpnEvent;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.AdmobAdUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;

import org.greenrobot.eventbus.EventBus;

public class StatusReceiver extends BroadcastReceiver {

    private static final String logTag = StatusReceiver.class.getSimpleName();

    private boolean autoDisconnect;
    private boolean startOnBoot;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Settings are read again on every broadcast, so changes take effect at the next one.
        autoDisconnect = PreferenceHelper.getBoolean(PreferenceHelper.SETTINGS_AUTO_DISCONNECT);
        startOnBoot = PreferenceHelper.getBoolean(PreferenceHelper.SETTINGS_START_ON_BOOT);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (startOnBoot) {
                Intent startMainActivity = new Intent(context, MainActivity.class);
                // Needed because the context here is not an Activity; starting an activity from it
                // without this flag fails.
                startMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startMainActivity);
            }
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d(logTag, "on screen off");
            if (autoDisconnect) {
                EventBus.getDefault().post(new StopVpnEvent());
            }
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Log.d(logTag, "on screen on");
            if (PreferenceHelper.getBoolean(PreferenceHelper.SETTINGS_AUTO_RECONNECT)) {
                EventBus.getDefault().post(new StartVpnEvent());
            }


            // An ad needs all three: a non-pro account, the app in the foreground, and the
            // APP_STATUS_DESTROYED flag set, which the ad utility sets again whenever an ad is
            // closed.
            boolean shouldShowAd = !AccountUtil.isPro() && Util.isRunningForeground() && PreferenceHelper.getBoolean(PreferenceHelper.APP_STATUS_DESTROYED);

            if (shouldShowAd) {
                AdmobAdUtil.showInterstitialAd(context);
            }

        }
    }
}
