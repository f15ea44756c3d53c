/*
 * Drives a VPN connection through a bound remote OpenVPN API service, shows the selected server,
 * and hosts two tabbed child pages for apps and bookmarks. onStart registers with the event bus,
 * creates statusHandler and binds the service. Once the service connects, an approved
 * CHECK_VPN_SETUP result lists profiles and registers statusCallback. Connect taps, start events
 * and server-list picks all go through startConnect, which checks network, login and traffic, arms
 * a 60 second timeout and asks for VPN permission. The START_PROFILE_EMBEDDED result fills the
 * asset template with the chosen server and starts it, while status strings posted to
 * statusHandler drive the UI and the shared vpnActive and vpnConnected flags.
 */
package com.ralrotro.vpn.Fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.lanvenor.analyticsone.AnalyticsOne;
import com.github.florent37.viewanimator.ViewAnimator;
import com.ralrotro.vpn.Activity.CheckInActivity;
import com.ralrotro.vpn.Activity.ServerSelectionActivity;
import com.ralrotro.vpn.Event.StartVpnEvent;
import com.ralrotro.vpn.Event.StopVpnEvent;
import com.ralrotro.vpn.Event.UiUpdateEvent;
import com.ralrotro.vpn.Model.Vpn;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.AdmobAdUtil;
import com.ralrotro.vpn.Util.AppListUtil;
import com.ralrotro.vpn.Util.NationalFlagUtil;
import com.ralrotro.vpn.Util.NetworkUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;
import com.ralrotro.vpn.ovpn.api.APIVpnProfile;
import com.ralrotro.vpn.ovpn.api.IOpenVPNAPIService;
import com.ralrotro.vpn.ovpn.api.IOpenVPNStatusCallback;
import com.orm.SugarRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class VpnFragment extends Fragment implements Handler.Callback, View.OnClickListener {
    private static final String TAG = VpnFragment.class.getSimpleName();
    /**
     * These request codes tell the results apart in onActivityResult. START_PROFILE_EMBEDDED and
     * CHECK_VPN_SETUP are also passed to onActivityResult directly when no permission screen is
     * needed.
     */
    private static final int REQUEST_SELECT_SERVER = 9999;
    private static final int START_PROFILE_EMBEDDED = 2;
    private static final int CHECK_VPN_SETUP = 7;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private Button testButton;
    private SimplePagerAdapter pagerAdapter;
    private Context context;
    private View rootView;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; several callers catch
     * NullPointerException for calls made while it is null.
     */
    protected IOpenVPNAPIService mService = null;

    private TextView serverShortName;
    private ImageView countryFlag;
    private TextView connectButtonText;
    private ImageButton connectButton;
    private ImageButton arrowButton;
    private ProgressBar progressBar;
    private ImageView giftBoxImage;
    private View serverListView;
    private TextView statusText;
    private View hintBanner;
    private ImageButton bannerCloseButton;

    /**
     * Replaced by the database contents in loadVpnList; selectedProfileId is an index into this
     * list, not a Vpn id.
     */
    List<Vpn> vpnList = new ArrayList<>();
    /**
     * Recomputed on every connect tap: pro accounts are never over the limit, others are once
     * remaining data is zero or below. startConnect reads it.
     */
    private boolean trafficOverLimit = false;
    private boolean firstTimeAddApp = false;
    /**
     * -1 means no server is chosen, in which case startConnect opens the server list instead of
     * connecting.
     */
    private int selectedProfileId = -1;
    private AnalyticsOne analytics;
    /**
     * True from the start of an attempt until disconnect or an exit status, so a tap while
     * connecting disconnects rather than starting a second attempt.
     */
    private boolean vpnActive = false;
    private Handler statusHandler;
    /**
     * Holds only the connect-timeout runnable, so clearing all its callbacks cancels exactly that
     * timer.
     */
    private final Handler timeoutHandler = new Handler();
    /**
     * Set only by the timeout runnable, so the EXITING branch can tell a timeout stop, which
     * counts as a failure, from a user stop.
     */
    private boolean connectTimedOut = false;
    /**
     * Becomes true only on a CONNECTED status; the timeout and the SIGINT retry check it to know
     * whether the attempt ever succeeded.
     */
    private boolean vpnConnected = false;
    /**
     * Called by the remote service, typically off the main thread, so it only posts a message.
     * State and message are joined as "state|message" with what 0, letting handleMessage match
     * text in either part; uuid and level are not used.
     */
    private IOpenVPNStatusCallback statusCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
            Message msg = Message.obtain(statusHandler, 0, state + "|" + message);
            msg.sendToTarget();
        }
    };
    /**
     * Filled by listVPNs with the UUID of the first profile the service reports.
     */
    private String profileUuid = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Wraps the binder so the AIDL methods can be called on it.
            mService = IOpenVPNAPIService.Stub.asInterface(service);
            try {
                // Request permission to use the API
                Intent i = mService.prepare(context.getPackageName());
                if (i != null) {
                    // The user's answer comes back through onActivityResult with CHECK_VPN_SETUP.
                    startActivityForResult(i, CHECK_VPN_SETUP);
                } else {
                    // With no permission screen needed, this runs the same path as an approved
                    // one: list profiles and register the status callback.
                    onActivityResult(CHECK_VPN_SETUP, Activity.RESULT_OK, null);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public static VpnFragment newInstance() {
        return new VpnFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset the isFirstTimeAddApp state.
        AppListUtil.setIsFirstTimeAddApp(false);
        analytics = MyApplication.analytics;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If user has added apps to VPN routing whitelist, then show the hint
        firstTimeAddApp = AppListUtil.isFirstTimeAddApp();
        if (firstTimeAddApp) {
            hintBanner.setVisibility(View.VISIBLE);
        } else {
            hintBanner.setVisibility(View.GONE);
        }

        // Runs on every resume, so a server checked in the selection screen is shown again and
        // selectedProfileId is refreshed from the database.
        loadVpnList();
        analytics.pageResume(getActivity(), TAG);
        analytics.sessionResume(getActivity());
    }

    @Override
    public void onPause() {
        analytics.pagePause(getActivity(), TAG);
        analytics.sessionPause(getActivity());
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_vpn, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager_vpn);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabStrip_vpn);
        // The child fragment manager ties the two tab pages to this fragment's lifecycle, and
        // onBackPressed reads them back from it.
        pagerAdapter = new SimplePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setTextColorResource(android.R.color.white);
        tabStrip.setIndicatorHeight(1000);
        tabStrip.setIndicatorColorResource(R.color.colorPrimaryDark);
        tabStrip.setAllCaps(false);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
                if (position == 0) {
                    analytics.capture("app_tab");
                } else {
                    analytics.capture("bookmarks_tab");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        testButton = (Button) rootView.findViewById(R.id.buttonTest);

        serverShortName = (TextView) rootView.findViewById(R.id.server_short_name);
        countryFlag = (ImageView) rootView.findViewById(R.id.country_flag);
        connectButtonText = (TextView) rootView.findViewById(R.id.textConnectButton);
        connectButton = (ImageButton) rootView.findViewById(R.id.imageButtonConnect);
        arrowButton = (ImageButton) rootView.findViewById(R.id.button_arrow);
        progressBar = (ProgressBar) rootView.findViewById(R.id.vpnProgress);
        giftBoxImage = (ImageView) rootView.findViewById(R.id.im_gift_box);
        // All click listeners point at this fragment, and onClick dispatches on the view id.
        giftBoxImage.setOnClickListener(this);
        serverListView = rootView.findViewById(R.id.rv_serverList);
        statusText = (TextView) rootView.findViewById(R.id.status);

        hintBanner = rootView.findViewById(R.id.hint_banner);
        bannerCloseButton = (ImageButton) rootView.findViewById(R.id.bannerClose);
        bannerCloseButton.setOnClickListener(this);

        connectButton.setOnClickListener(this);
        // Also fired by code: startConnect calls callOnClick here when no server is chosen, which
        // opens the selection screen.
        serverListView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Animating the gift box image
        try {
            // An INFINITE repeatCount swings forever. An animation failure is swallowed so that
            // view creation still completes.
            ViewAnimator.animate(giftBoxImage).swing().repeatCount(ValueAnimator.INFINITE).start();
        } catch (AndroidRuntimeException ex) {

        }
    }

    @Override
    public boolean handleMessage(Message message) {

        // What 0 is the only code statusCallback posts. The handler returns true for every message
        // so the Handler does no further processing.
        if (message.what == 0) {
            String status = (String) message.obj;
            // Branches are tested in order and the first substring match wins, so CONNECTED
            // anywhere in "state|message" counts as connected. For example, "AUTH|..." reaches the
            // state 4 branch.
            if (status.contains("CONNECTED")) {
                vpnActive = true;
                vpnConnected = true;
                // The shared state codes are 0 disconnected, 1 connected, 2 connecting, 4
                // authenticating, 5 getting config and 7 adding routes. Both update methods take
                // these codes.
                updateConnectionUi(1);
                updateListState(1);
            } else if (status.contains("NOPROCESS")) {
                vpnActive = false;
                vpnConnected = false;
                updateConnectionUi(0);
                updateListState(0);
            } else if (status.contains("EXITING")) {
                // vpnActive is already false when disconnectVpn stopped the attempt; that SIGINT is
                // no UDP failure, unless the connect timeout stopped it.
                boolean stopped = !vpnActive && !connectTimedOut;
                vpnActive = false;
                updateConnectionUi(0);
                updateListState(0);

                // Tested before the SIGINT case, so an authentication failure never switches to
                // TCP or retries.
                if (status.contains("auth-failure")) {
                    Util.debug(TAG, "vpn_connect_failed_auth");
                    if (Util.isTcpMode()) {
                        analytics.capture("vpn_connect_failed_auth_tcp");
                    } else {
                        analytics.capture("vpn_connect_failed_auth");
                    }
                    Toast.makeText(context, R.string.toast_vpn_connect_failed, Toast.LENGTH_SHORT).show();
                } else if (status.contains("SIGINT") && !vpnConnected && !stopped) {
                    Util.debug(TAG, "vpn_connect_failed");
                    if (Util.isTcpMode()) {
                        analytics.capture("vpn_connect_failed_tcp");
                    } else {
                        analytics.capture("vpn_connect_failed");
                        // If connecting over UDP failed, switch to TCP and retry.
                        PreferenceHelper.set(PreferenceHelper.SETTINGS_TCP_MODE, true);
                        startConnect();
                    }
                    Toast.makeText(context, R.string.toast_vpn_connect_failed, Toast.LENGTH_SHORT).show();
                }

                // Reset only after the checks above, which need to know whether this attempt had
                // reached CONNECTED.
                vpnConnected = false;

            } else if (status.contains("AUTH")) {
                vpnActive = true;
                vpnConnected = false;
                updateConnectionUi(4);
                updateListState(4);
            } else if (status.contains("GET_CONFIG")) {
                vpnActive = true;
                vpnConnected = false;
                updateConnectionUi(5);
                updateListState(5);
            } else if (status.contains("ADD_ROUTES")) {
                vpnActive = true;
                vpnConnected = false;
                updateConnectionUi(7);
                updateListState(7);
            } else {
                // Any other state, such as a wait or reconnect status, shows the generic
                // connecting UI.
                vpnActive = true;
                vpnConnected = false;
                updateConnectionUi(2);
                updateListState(2);

            }
        }
        return true;
    }


    /**
     * Update the connect button text, image and progress indicator for the given connection state.
     */
    private void updateConnectionUi(int state) {
        // Status messages and the timeout can arrive after the fragment is detached, and getString
        // and getResources need an attached fragment.
        if (!isAdded()) {
            return;
        }
        switch (state) {
            case 0:
                progressBar.setVisibility(View.GONE);
                connectButtonText.setText(getString(R.string.button_connect_connect));
                connectButtonText.setTextColor(getResources().getColor(R.color.colorPrimary));
                connectButton.setImageResource(R.drawable.button_vpn);
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                connectButtonText.setText(getString(R.string.button_connect_connected));
                connectButtonText.setTextColor(getResources().getColor(R.color.colorTextGreen));
                connectButton.setImageResource(R.drawable.button_vpn_connected);
                break;

            case 2:
                progressBar.setVisibility(View.VISIBLE);
                connectButtonText.setText(getString(R.string.button_connect_connecting));
                connectButtonText.setTextColor(getResources().getColor(R.color.colorTextGreen));
                connectButton.setImageResource(R.drawable.button_vpn_loading);
                break;

            // Codes 3 and 6 have no case and fall to default, leaving the button unchanged.
            case 4:
                progressBar.setVisibility(View.VISIBLE);
                connectButtonText.setText(getString(R.string.button_connect_connecting_jetted));
                connectButtonText.setTextColor(getResources().getColor(R.color.colorTextGreen));
                connectButton.setImageResource(R.drawable.button_vpn_loading);
                break;

            case 5:
                progressBar.setVisibility(View.VISIBLE);
                connectButtonText.setText(getString(R.string.button_connect_connecting_anonymous));
                connectButtonText.setTextColor(getResources().getColor(R.color.colorTextGreen));
                connectButton.setImageResource(R.drawable.button_vpn_loading);
                break;

            case 7:
                progressBar.setVisibility(View.VISIBLE);
                connectButtonText.setText(getString(R.string.button_connect_connecting_unblocked));
                connectButtonText.setTextColor(getResources().getColor(R.color.colorTextGreen));
                connectButton.setImageResource(R.drawable.button_vpn_loading);
                break;
            default:
                break;
        }
    }

    private void updateListState(int state) {
        if (!isAdded()) {
            return;
        }
        // Only 0 and 1 have their own cases; 4, 5 and 7 fall to default and lock the list like
        // connecting.
        switch (state) {
            case 0:
                // In the disconnected screen, user can pick a server from the list.
                serverListView.setClickable(true);
                arrowButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                // In connect screen, the server list is not clickable.
                serverListView.setClickable(false);
                arrowButton.setVisibility(View.INVISIBLE);
                break;

            case 2:
            default:
                // In connecting screen, the server list is not clickable.
                serverListView.setClickable(false);
                arrowButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Start VPN embedded ovpn profile
     */
    private void startEmbeddedProfile() {
        // Reads the whole asset template line by line, joining lines with "\n". It then swaps the
        // placeholders <server>, <protocol>, <port> and <proxy_flag> for values from the selected
        // Vpn and the current mode, and hands the text to the service.
        InputStream conf;
        String config = "";
        try {
            conf = context.getAssets().open("ovpn.ovpn");
            InputStreamReader isr = new InputStreamReader(conf);
            BufferedReader br = new BufferedReader(isr);
            String line;
            line = br.readLine();
            while (line != null) {
                config += line + "\n";
                line = br.readLine();
            }
            br.readLine();
            br.close();

            // Checked after the template is read, so with no selection the read is done and
            // nothing is started.
            if (selectedProfileId == -1) {
                Log.w(TAG, "startEmbeddedProfile: no selectedProfileID");
                return;
            }
            String vpnConfig = config.replace("<server>", vpnList.get(selectedProfileId).getAddress());
            if (Util.isTcpMode()) {
                vpnConfig = vpnConfig.replace("<protocol>", "tcp")
                        .replace("<port>", Integer.toString(vpnList.get(selectedProfileId).getTcpPort()))
                        .replace("<proxy_flag>", "");
                // The profile name is derived from the list index: selectedProfileId 2 stores
                // "client-ss3.json".
                PreferenceHelper.set(PreferenceHelper.CONNECTION_SHADOWSOCKS_PROFILE, "client-ss" + (selectedProfileId + 1) + ".json");
            } else {
                // UDP mode uses the UDP port and sets <proxy_flag> to ";", while TCP mode clears
                // it.
                vpnConfig = vpnConfig.replace("<protocol>", "udp")
                        .replace("<port>", Integer.toString(vpnList.get(selectedProfileId).getUdpPort()))
                        .replace("<proxy_flag>", ";");
            }

            mService.startVPN(vpnConfig);
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
        }
    }

    private void bindVpnService() {
        //Let's bind the VPN service
        Intent icsopenvpnService = new Intent(IOpenVPNAPIService.class.getName());
        icsopenvpnService.setPackage("com.ralrotro.vpn");
        context.bindService(icsopenvpnService, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    protected void listVPNs() {
        try {
            // Called after CHECK_VPN_SETUP succeeds. An empty list leaves profileUuid unchanged,
            // and a null service is caught with the remote error.
            List<APIVpnProfile> mAvailableConfigs = mService.getProfiles();
            if (mAvailableConfigs.size() > 0) {
                profileUuid = mAvailableConfigs.get(0).mUUID;
            }
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            Log.w(TAG, "listVPNs: " + e.getMessage());
        }

    }

    private void unbindVpnService() {
        context.unbindService(serviceConnection);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister and unbind in onStop, so events and the service binding exist
        // only while the fragment is started.
        EventBus.getDefault().register(this);
        // Made here, on the main thread, with this fragment as its callback, so every posted
        // status reaches handleMessage on the UI thread.
        statusHandler = new Handler(this);
        bindVpnService();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for asset access, service binding, toasts and intents, all of which need a Context
        // outside the view.
        this.context = context;
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
        unbindVpnService();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void prepareStartProfile(int requestCode) throws RemoteException {
        Intent requestPermission;
        try {
            // The service returns an intent only when the system still needs the user's VPN
            // consent. A null result means consent was already given, and the method continues
            // straight into onActivityResult with the same request code.
            requestPermission = mService.prepareVPNService();


            if (requestPermission == null) {
                onActivityResult(requestCode, Activity.RESULT_OK, null);
            } else {
                startActivityForResult(requestPermission, requestCode);
            }
        } catch (RemoteException | NullPointerException e) {
            Log.w(TAG, "prepareStartProfile: " + e.getMessage());
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SelectedProfileID is the list position containing profiles, [0] = first Profile [1] = Second Profile and so on ...
        if (requestCode == REQUEST_SELECT_SERVER && resultCode == Activity.RESULT_OK && data.getBooleanExtra("connectFlag", false)) {
            // connectFlag marks a pick that should connect at once. A missing index gives -1,
            // which makes startConnect reopen the server list.
            selectedProfileId = data.getIntExtra("selectedProfileID", -1);
            analytics.capture("connect_from_server_list");
            startConnect();
        }

        // Separate from the server-selection check above. The two permission codes run their next
        // step only when the user approved, or when they were called directly with RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == START_PROFILE_EMBEDDED) {
                startEmbeddedProfile();
            }
            if (requestCode == CHECK_VPN_SETUP) {
                listVPNs();
                try {
                    mService.registerStatusCallback(statusCallback);
                } catch (RemoteException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonConnect:
                // The traffic check is refreshed before each connect so startConnect sees the
                // current data balance. For example, a non-pro account with 0 data left is blocked
                // with a toast.
                if (AccountUtil.isPro()) {
                    trafficOverLimit = false;
                } else {
                    trafficOverLimit = AccountUtil.getDataRemain() <= 0;
                }
                // Because vpnActive is already true while connecting, a tap during an attempt
                // cancels it through disconnectVpn.
                if (vpnActive) {
                    analytics.capture("disconnect");
                    disconnectVpn();
                } else {
                    if (Util.isTcpMode()) {
                        analytics.capture("connect_tcp");
                    } else {
                        analytics.capture("connect_udp");
                    }
                    startConnect();
                }
                break;
            case R.id.buttonTest:
                AdmobAdUtil.showInterstitialAd(context);
                break;
            case R.id.rv_serverList:
                analytics.capture("click_server_list");
                startActivityForResult(new Intent(context, ServerSelectionActivity.class), REQUEST_SELECT_SERVER);
                break;
            case R.id.bannerClose:
                hintBanner.setVisibility(View.GONE);
                AppListUtil.setIsFirstTimeAddApp(false);
                break;
            case R.id.im_gift_box:
                if (AccountUtil.isCheckedToday()) {
                    analytics.capture("click_check_in_repeat");
                    Util.showToast(R.string.toast_checked_in_already);
                } else {
                    analytics.capture("click_check_in");
                    startActivity(new Intent(context, CheckInActivity.class));
                }
                // The gift box is hidden after either branch; a UiUpdateEvent can show it again.
                giftBoxImage.setVisibility(View.GONE);
                break;
            default:
        }
    }

    private void loadVpnList() {

        // Initialize server list only once on the first time launch.
        if (SugarRecord.count(Vpn.class) == 0) {
            vpnList.add(new Vpn(0, "Hong Kong", "HK", "HK", "server1.example", 11940, 11941));
            vpnList.add(new Vpn(1, "California - United States", "CA,US", "US", "server2.example", 11940, 11941));
            vpnList.add(new Vpn(2, "Washington D. C. - United States", "DC,US", "US", "server3.example", 11940, 11941));
            vpnList.add(new Vpn(3, "Amsterdam - Netherlands", "AMS,NL", "NL", "server4.example", 11940, 11941));
            vpnList.add(new Vpn(4, "Ireland", "IE", "IE", "server5.example", 11940, 11941));
            vpnList.add(new Vpn(5, "Singapore", "SG", "SG", "server6.example", 11940, 11941));
            vpnList.add(new Vpn(6, "Tokyo - Japan", "TOKYO,JP", "JP", "server7.example", 11940, 11941));
            vpnList.add(new Vpn(7, "West Europe", "EU", "EU", "server8.example", 11940, 11941));
            vpnList.add(new Vpn(8, "Sao Paulo - Brazil", "SP,BR", "BR", "server9.example", 11940, 11941));
            SugarRecord.saveInTx(vpnList);
        }

        // Get the saved server data in the local database
        vpnList = Vpn.listAll(Vpn.class);

        // show the saved selected server
        for (int i = 0; i < vpnList.size(); i++) {
            // The first checked entry wins: its list index becomes selectedProfileId and its short
            // name and flag are shown.
            if (vpnList.get(i).isChecked()) {
                selectedProfileId = i;
                serverShortName.setVisibility(View.VISIBLE);
                serverShortName.setText(vpnList.get(i).getShortName());
                countryFlag.setVisibility(View.VISIBLE);
                countryFlag.setImageResource(NationalFlagUtil.getFlagResId(vpnList.get(i).getCountry()));
                break;
            }
            serverShortName.setVisibility(View.GONE);
            countryFlag.setVisibility(View.GONE);
        }
        // Writes the reloaded list back to the database.
        SugarRecord.saveInTx(vpnList);
    }


    /**
     * The checks run in a fixed order: selection, then network and login, then traffic limit, then
     * the timeout, then the permission request. A return inside the try leaves vpnActive and the
     * UI untouched.
     */
    private void startConnect() {
        // If no server is selected, open the server list so the user can pick one.
        if (selectedProfileId == -1) {
            serverListView.callOnClick();
            return;
        } else {
            try {
                if (!NetworkUtil.hasNetworkConnection() || !AccountUtil.isLogIn()) {
                    Toast.makeText(context, R.string.toast_network_error, Toast.LENGTH_SHORT).show();
                    return;
                } else if (trafficOverLimit) {
                    Toast.makeText(context, R.string.toast_traffic_over_limit, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Armed before the permission request, so time spent on the system consent screen
                // counts toward the 60 seconds.
                scheduleConnectTimeout();
                prepareStartProfile(START_PROFILE_EMBEDDED);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Set right after the request, before any status arrives, so a second tap is treated
            // as a disconnect.
            vpnActive = true;
            updateConnectionUi(2);
        }
    }

    private void disconnectVpn() {
        // Cancels a pending timeout first so it cannot fire after this stop and report a failure.
        timeoutHandler.removeCallbacksAndMessages(null);
        try {
            mService.disconnect();
        } catch (NullPointerException | RemoteException e) {
            e.printStackTrace();
        }
        // Cleared before the service sends EXITING, which lets handleMessage treat the following
        // SIGINT as a stop rather than a failed attempt.
        vpnActive = false;
        updateConnectionUi(0);
    }

    /**
     * The child fragment list may not be in page order, so the pair is swapped when the first
     * entry is not the app grid. The current page then decides, and its onBackPressed result is
     * returned as is.
     */
    public boolean onBackPressed() {
        boolean shouldFinish = false;
        int currentPageIndex = viewPager.getCurrentItem();
        Fragment fragment1 = getChildFragmentManager().getFragments().get(0);
        Fragment fragment2 = getChildFragmentManager().getFragments().get(1);
        boolean fragment1IsAppFragment = fragment1.getClass().equals(AppGridFragment.class);

        if (!fragment1IsAppFragment) {
            Fragment swap = fragment1;
            fragment1 = fragment2;
            fragment2 = swap;

        }
        if (currentPageIndex == 0) {
            shouldFinish = ((AppGridFragment) fragment1).onBackPressed();
        } else if (currentPageIndex == 1) {
            shouldFinish = ((BookmarkGridFragment) fragment2).onBackPressed();
        }
        return shouldFinish;
    }

    /**
     * Exactly two pages: position 0 is the app grid and position 1 the bookmarks. Other positions
     * return null.
     */
    public class SimplePagerAdapter extends FragmentPagerAdapter {

        final int pageCount = 2;
        /**
         * Titles are resolved through the outer fragment when the adapter is built, so it must be
         * created while the fragment is attached, as onCreateView does.
         */
        private String pageTitles[] = new String[]{getString(R.string.tab_app), getString(R.string.tab_bookmark)};


        public SimplePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return AppGridFragment.newInstance();
                case 1:
                    return BookmarkGridFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

    }


    /**
     * Arms one 60000 ms (60 second) timer for the current attempt and clears connectTimedOut for
     * it.
     */
    private void scheduleConnectTimeout() {
        // Only the latest attempt's timer is kept.
        timeoutHandler.removeCallbacksAndMessages(null);
        connectTimedOut = false;
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trace: 60 s pass without CONNECTED, so connectTimedOut becomes true and
                // disconnectVpn clears vpnActive. When EXITING with SIGINT arrives, stopped is
                // false because of connectTimedOut, so a UDP timeout also leads to the TCP retry.
                if (!vpnConnected) {
                    connectTimedOut = true;
                    disconnectVpn();
                    if (Util.isTcpMode()) {
                        analytics.capture("vpn_connect_failed_timeout_tcp");
                    } else {
                        analytics.capture("vpn_connect_failed_timeout");
                    }
                    Util.debug(TAG, "vpn_connect_failed_timeout");
                    Toast.makeText(context, R.string.toast_vpn_connect_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, 60000);

    }

    /**
     * Subscribers are registered only between onStart and onStop, so start, stop and UI events
     * posted while the fragment is stopped are not received.
     */
    @Subscribe
    public void handleStartVpnEvent(StartVpnEvent event) {
        // Takes the same path as a connect tap, but does not refresh trafficOverLimit first.
        startConnect();
    }

    @Subscribe
    public void handleStopVpnEvent(StopVpnEvent event) {
        disconnectVpn();
    }

    @Subscribe
    public void handleUiUpdateEvent(UiUpdateEvent event) {
        // Lets other components show or hide the check-in gift box that onClick hides after a tap.
        if (event.isShowGiftBox()) {
            giftBoxImage.setVisibility(View.VISIBLE);
        } else {
            giftBoxImage.setVisibility(View.GONE);
        }
    }

}
