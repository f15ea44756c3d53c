/*
 * Activity that starts a VPN profile named in its launch intent. On an ACTION_MAIN start it finds
 * the profile by UUID or name and checks it, optionally runs root commands, and asks for the
 * system VPN permission when that is needed. After a granted permission it fills in account
 * credentials if the profile asks for them and starts OpenVPN on a background thread, which closes
 * the activity. Progress and errors are reported through VpnStatus.
 */
package com.ralrotro.vpn.ovpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.ovpn.core.ProfileManager;
import com.ralrotro.vpn.ovpn.core.VPNLaunchHelper;
import com.ralrotro.vpn.ovpn.core.VpnStatus;

import java.io.IOException;

public class LaunchVPN extends Activity{

    public static final String EXTRA_KEY="com.ralrotro.vpn.ovpn.shortcutProfileUUID";
    public static final String EXTRA_NAME="com.ralrotro.vpn.ovpn.shortcutProfileName";
    public static final String EXTRA_HIDELOG="com.ralrotro.vpn.ovpn.showNoLogWindow";
    /**
     * A preference key, not an extra; when it is missing the log is cleared.
     */
    public static final String CLEARLOG="clearlogconnect";

    // Request code for the VPN permission dialog
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile vpnProfile;
    private boolean hideLogWindow = false;
    /**
     * Set when any su command exits with 0, and it stays set for this activity instance.
     */
    private boolean suCommandSucceeded=false;

    private  ProfileManager profileManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        profileManager = ProfileManager.getInstance(this);
    }

    @Override
    protected void onPause() {
        // The flag is written every time the activity pauses, including when the permission dialog
        // covers it.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED,true);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // Intents with any other action are ignored here.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if(prefs.getBoolean(CLEARLOG,true))
                VpnStatus.clearLog();
            String shortcutUUID = intent.getStringExtra(EXTRA_KEY);
            String shortcutName = intent.getStringExtra(EXTRA_NAME);
            hideLogWindow = intent.getBooleanExtra(EXTRA_HIDELOG, false);
            // The UUID is tried first, and the name is used only when that finds nothing.
            VpnProfile profile = ProfileManager.get(this, shortcutUUID);
            if (shortcutName != null && profile == null) {
                profile = ProfileManager.getInstance(this).getProfileByName(shortcutName);
            }
            if (profile == null) {
                VpnStatus.logError(R.string.shortcut_profile_notfound);
                showLogWindow();
                finish();
            } else {
                vpnProfile = profile;
                checkAndStartVpn();
            }
        }
    }

    /**
     * Both branches assign the same values, so the signed-in state does not change the outcome:
     * the user id becomes the username and its stored password both the password and the transient
     * password.
     */
    private void applyAccountCredentials(){
        AccountUtil accountUtil=new AccountUtil();
        String account=AccountUtil.getUserId();
        String pwd=accountUtil.getPasswd(account);
        if(AccountUtil.isSignedIn()){
            vpnProfile.mUsername=account;
            vpnProfile.mPassword=pwd;
            vpnProfile.mTransientPW=pwd;
        }else {
            vpnProfile.mUsername=account;
            vpnProfile.mPassword=pwd;
            vpnProfile.mTransientPW=pwd;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // A nonzero result means the profile still needs a username or password; after
                // filling them from the account, the method calls itself to run the same check
                // again.
                if (vpnProfile.needUserPWInput(false)!=0) {
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                            VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                    applyAccountCredentials();
                    onActivityResult(START_VPN_PROFILE,Activity.RESULT_OK,null);
                } else {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean showlogwindow = prefs.getBoolean("showlogwindow", true);

                    if (!hideLogWindow && showlogwindow) {
                        showLogWindow();
                    }

                    // The thread finishes the activity once startOpenVpn returns.
                    new StartVpnThread().start();
                }


            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Result codes other than OK and CANCELED leave the activity open without a state
                // change.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                        VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

                finish();
            }
        }
    }


    void showLogWindow() {
    }

    /**
     * The activity finishes only when the user taps OK.
     */
    void showConfigError(int info) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.config_error_found);
        builder.setMessage(info);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    void checkAndStartVpn() {
        // checkProfile returns a string resource id, and no_error_found is the only value that
        // counts as valid.
        int error=vpnProfile.checkProfile(this);
        if(error!=R.string.no_error_found){
            showConfigError(error);
        }else {

        /* start the OpenVPN Service */
            Intent vpnPermissionIntent = VpnService.prepare(this);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean useCM9Fix = prefs.getBoolean("useCM9Fix", false);
            boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

            // Both root commands run and are waited for on the calling thread before the
            // permission request.
            if (loadTunModule)
                runSuCommand("insmod /system/lib/modules/tun.ko");

            // The chown runs only when no earlier su command in this activity has exited with 0,
            // for example when the tun module load is disabled or failed.
            if (useCM9Fix && !suCommandSucceeded)
                runSuCommand("chown system /dev/tun");

            // VpnService.prepare returns null when this app already holds VPN permission, so the
            // result handler is then called directly with RESULT_OK as if the dialog had been
            // accepted.
            if (vpnPermissionIntent != null) {

                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                        VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                try {
                    startActivityForResult(vpnPermissionIntent, START_VPN_PROFILE);
                } catch (ActivityNotFoundException ane) {
                    VpnStatus.logError(R.string.no_vpn_support_image);
                    showLogWindow();
                }
            } else
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Runs the command through su -c and waits for it to exit. Exit code 0 sets
     * suCommandSucceeded, and a nonzero code leaves it unchanged. Start or interrupt failures are
     * logged, not thrown.
     */
    private void runSuCommand(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            p.destroy();
            if (ret == 0)
                suCommandSucceeded = true;
        } catch (InterruptedException e) {
            VpnStatus.logException("SU command", e);
        } catch (IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }


    class StartVpnThread extends Thread{
        private StartVpnThread() {
        }

        @Override
        public void run() {
            // The base context is passed, not the activity, which this thread finishes right
            // after.
            VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());

            finish();
        }
    }
}
