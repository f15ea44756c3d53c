/*
 * Shows the account screen: a usage arc chart, a loading or error label, and a grid of actions
 * whose labels depend on whether the user is a guest, a non-pro account or a pro account. Google
 * sign-in runs silently in onStart or interactively through startActivityForResult, and each
 * successful result asks HttpUtil for account info. The answer arrives later as an
 * AccountInfoGotEvent on the EventBus. handleAccountInfo saves fields to shared preferences and
 * picks a view mode. updateAccountView then swaps the chart, labels and grid list, and sets the
 * currentMeItems list that grid clicks index into. Events are delivered only between onStart and
 * onStop.
 */
package com.ralrotro.vpn.Fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;
import com.ralrotro.vpn.Activity.GetMoreUsageActivity;
import com.ralrotro.vpn.Activity.NewsActivity;
import com.ralrotro.vpn.Activity.PurchaseActivity;
import com.ralrotro.vpn.Activity.ShareActivity;
import com.ralrotro.vpn.Adapter.MeGridAdapter;
import com.ralrotro.vpn.Event.AccountInfoGotEvent;
import com.ralrotro.vpn.Event.DotAdInitEvent;
import com.ralrotro.vpn.Event.FbAdInitEvent;
import com.ralrotro.vpn.Event.SignInEvent;
import com.ralrotro.vpn.Event.StopVpnEvent;
import com.ralrotro.vpn.Event.UiUpdateEvent;
import com.ralrotro.vpn.Model.AccountInfo;
import com.ralrotro.vpn.Model.MeItem;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.HttpUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment itself receives grid item clicks, button clicks and Google API connection failures.
 */
public class AccountFragment extends Fragment implements View.OnClickListener,
                                                         AdapterView.OnItemClickListener, GoogleApiClient.OnConnectionFailedListener {
    private static final String logTag = AccountFragment.class.getSimpleName();
    /**
     * Action codes stored in each MeItem; onItemClick maps the clicked position to an item and
     * switches on its code, so the grid order does not matter to the dispatch.
     */
    public static final int ACTION_LOG_IN = 1;
    public static final int ACTION_GO_PREMIUM = 2;
    public static final int ACTION_CHECK_IN = 3;
    public static final int ACTION_FACEBOOK = 4;
    public static final int ACTION_SHARE = 5;
    public static final int ACTION_NEWS = 6;

    /**
     * Modes for updateAccountView and updateUsageChart. updateAccountView also accepts the bare
     * value 3, which shows days left with the renew grid.
     */
    public static final int DECO_MODE_NULL = 0;
    public static final int DECO_MODE_FREE = 1;
    public static final int DECO_MODE_VIP = 2;

    private AnalyticsOne analytics;

    /**
     * In-memory sign-in flag, set by handleSignInResult and cleared by signOut or a failed account
     * fetch. It decides whether the first grid item signs in or logs out, and how a successful
     * account response is shown.
     */
    private boolean signedIn = false;
    /**
     * Filled either from the sign-in result or from preferences by loadSavedAccount. After a
     * successful fetch, handleAccountInfo writes the id, name, email and photo back to preferences
     * from these fields, not from the response.
     */
    private String accountId;
    private String accountDisplayName;
    private String accountEmail;
    private String accountPhotoUrl;
    private boolean accountIsPro;
    private long accountExpiredDate;
    private long accountDataRemain;
    private int checkInCount;
    private boolean checkedInToday;

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already use it to build the API
     * client.
     */
    private Context appContext;

    private SharedPreferences prefs;
    /**
     * One editor is shared by every write path, and each path calls apply itself.
     */
    private SharedPreferences.Editor prefsEditor;

    private DecoView decoView;
    /**
     * The main chart series and its DecoView index, kept so the value animation can target the
     * series just added.
     */
    private SeriesItem dataSeries;
    private int seriesIndex;
    private TextView usageText;
    private TextView unitText;
    private TextView loadingText;
    private Button addUsageButton;
    private Button retryButton;

    private GoogleApiClient googleApiClient;
    private ProgressDialog progressDialog;

    private MeGridAdapter gridAdapter;
    private GridView gridView;
    /**
     * Three fixed lists with the same five actions in the same order, differing only in labels.
     * Index 0 is always the sign-in or log-out item, and updateAccountView sets its icon to the
     * account photo. currentMeItems points at whichever list is shown.
     */
    private List<MeItem> guestMeItems;
    private List<MeItem> proMeItems;
    private List<MeItem> renewMeItems;
    private List<MeItem> currentMeItems;

    public static AccountFragment newInstance()  {
        return new AccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        analytics = MyApplication.analytics;

        // The guest list labels the first item as sign-in. The pro list labels it log-out, and the
        // renew list also relabels the premium item as renew.
        guestMeItems = new ArrayList<>();
        guestMeItems.add(new MeItem(ACTION_LOG_IN, R.string.account_sign_in, R.drawable.ic_me_sign_in));
        guestMeItems.add(new MeItem(ACTION_GO_PREMIUM, R.string.account_premium, R.drawable.ic_me_premium));
        guestMeItems.add(new MeItem(ACTION_FACEBOOK, R.string.account_like_us, R.drawable.ic_me_like));
        guestMeItems.add(new MeItem(ACTION_SHARE, R.string.action_share, R.drawable.ic_me_share));
        guestMeItems.add(new MeItem(ACTION_NEWS, R.string.account_news, R.drawable.ic_me_news));

        proMeItems = new ArrayList<>();
        proMeItems.add(new MeItem(ACTION_LOG_IN, R.string.account_log_out, R.drawable.ic_me_sign_in));
        proMeItems.add(new MeItem(ACTION_GO_PREMIUM, R.string.account_premium, R.drawable.ic_me_premium));
        proMeItems.add(new MeItem(ACTION_FACEBOOK, R.string.account_like_us, R.drawable.ic_me_like));
        proMeItems.add(new MeItem(ACTION_SHARE, R.string.action_share, R.drawable.ic_me_share));
        proMeItems.add(new MeItem(ACTION_NEWS, R.string.account_news, R.drawable.ic_me_news));

        renewMeItems = new ArrayList<>();
        renewMeItems.add(new MeItem(ACTION_LOG_IN, R.string.account_log_out, R.drawable.ic_me_sign_in));
        renewMeItems.add(new MeItem(ACTION_GO_PREMIUM, R.string.account_renew, R.drawable.ic_me_premium));
        renewMeItems.add(new MeItem(ACTION_FACEBOOK, R.string.account_like_us, R.drawable.ic_me_like));
        renewMeItems.add(new MeItem(ACTION_SHARE, R.string.action_share, R.drawable.ic_me_share));
        renewMeItems.add(new MeItem(ACTION_NEWS, R.string.account_news, R.drawable.ic_me_news));

        // Opened from the application context, so the handle does not depend on this fragment's
        // host activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        prefsEditor = prefs.edit();

        // Requests the email in addition to the default sign-in, since the account fetch sends the
        // email along with the id.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestEmail()
                                            .build();

        // enableAutoManage ties the client's connect and disconnect to the host activity's
        // lifecycle and reports unresolved failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(appContext)
                        .enableAutoManage(getActivity(), this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account, container, false);

        gridView = (GridView) view.findViewById(R.id.me_gridView);

        usageText = (TextView) view.findViewById(R.id.pl_textUsage);
        unitText = (TextView)  view.findViewById(R.id.textM);
        loadingText = (TextView)  view.findViewById(R.id.textLoading);

        // This guest adapter is replaced right away by updateAccountView below, which also sets
        // currentMeItems before any click can arrive.
        gridAdapter = new MeGridAdapter(appContext, guestMeItems);

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(this);

        addUsageButton = (Button) view.findViewById(R.id.buttonAddUsage);
        addUsageButton.setOnClickListener(this);

        retryButton = (Button) view.findViewById(R.id.buttonRetry);
        retryButton.setOnClickListener(this);

        decoView = (DecoView)  view.findViewById(R.id.dynamicArcView);
        // Draws the chart as a 234-degree arc with no rotation offset.
        decoView.configureAngles(234, 0);

        // Starts in the empty loading state until a sign-in or account result arrives.
        updateAccountView(DECO_MODE_NULL, null);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // currentMeItems is the list the current adapter was built from, so the clicked position
        // indexes the item that was drawn.
        MeItem meItem = currentMeItems.get(position);

        switch (meItem.getAction()) {
            case ACTION_LOG_IN:
                // The same grid slot acts as sign-in or log-out. The VPN stops only when the user
                // confirms the log-out.
                if (signedIn) {
                    analytics.capture("log_out");
                    // Logging out first asks for confirmation. The VPN stop and the sign-out
                    // happen only if the user confirms.
                    confirmLogOut();
                } else {
                    analytics.capture("sign_in");
                    startSignIn();
                }
            break;

            case ACTION_GO_PREMIUM:
                openPurchase();
                break;

            case ACTION_FACEBOOK:
                analytics.capture("facebook");
                // Opens a fixed web page through any app that handles ACTION_VIEW, with a slide-in
                // transition.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/example.page/"));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
                break;

            case ACTION_SHARE:
                analytics.capture("share");
                startActivity(new Intent(appContext, ShareActivity.class));
                break;

            case ACTION_NEWS:
                startActivity(new Intent(appContext, NewsActivity.class));
                break;
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.buttonAddUsage:
                // Add usage opens a separate screen. updateAccountView hides this button in every
                // mode.
                Intent getMoreUsageIntent = new Intent(appContext, GetMoreUsageActivity.class);
                startActivity(getMoreUsageIntent);
                break;

            case R.id.buttonRetry:
                // Retry asks AccountUtil for a fresh account update and hides the retry button at
                // once. showNetworkError is what makes it visible again.
                AccountUtil.updateAccount();

                retryButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResume() {

        // The exit transition is set before super.onResume runs.
        getActivity().overridePendingTransition(R.anim.hold_on, R.anim.out_to_left);
        super.onResume();
        // Page and session tracking are paired with the matching pause calls in onPause.
        analytics.pageResume(getActivity(), logTag);
        analytics.sessionResume(getActivity());

    }

    @Override
    public void onPause() {

        analytics.pagePause(getActivity(), logTag);
        analytics.sessionPause(getActivity());
        super.onPause();
    }

    @Override
    public void onStart() {

        super.onStart();
        // Registering here and unregistering in onStop means account and sign-in events reach this
        // fragment only while it is started.
        EventBus.getDefault().register(this);

        // Silent sign-in runs only when the saved status says the user was signed in; otherwise
        // the view stays in the loading state set by onCreateView.
        if (AccountUtil.isSignedIn()) {
            // In both branches loadSavedAccount runs before the result is handled, so the fields
            // hold stored values until a successful result replaces them.
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);

            if (opr.isDone()) {
                // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                // and the GoogleSignInResult will be available instantly.

                loadSavedAccount();

                Util.debug(logTag, "Got cached sign-in");
                GoogleSignInResult result = opr.get();
                handleSignInResult(result);
            } else {
                // Otherwise the silent sign-in finishes asynchronously.

                loadSavedAccount();

                // The callback runs later. It hides any progress dialog before handling the
                // result.
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {

                        onSignInResult(googleSignInResult);
                    }

                    public void onSignInResult(final GoogleSignInResult googleSignInResult) {
                        hideProgress();
                        handleSignInResult(googleSignInResult);
                    }
                });
            }
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Set on every activity result, before the request code is checked.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);

        // 9001 is the request code startSignIn uses; a result with a null intent is ignored.
        if (requestCode == 9001 && data != null) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
            return;
        }

        // 9002 is the purchase request code from openPurchase. A missing need_log_in_flag extra
        // defaults to true, so an OK result without it still starts sign-in.
        if (requestCode == 9002 && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("need_log_in_flag", true)) startSignIn();
            return;
        }
    }

    /**
     * Handles both silent and interactive sign-in. Success stores the account fields, marks the
     * user signed in, shows a non-cancelable progress dialog and starts the account fetch. The
     * answer comes back as an AccountInfoGotEvent, and handleAccountInfo hides the dialog. Failure
     * resets the view to the guest loading state.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        Util.debug(logTag, "handleSignInResult:" + result.isSuccess());

        hideProgress();
        if (result.isSuccess()) {
            // Signed in successfully, load the account info.
            GoogleSignInAccount acct = result.getSignInAccount();

            accountId = acct.getId();
            accountDisplayName = acct.getDisplayName();
            accountEmail = acct.getEmail();
            // getPhotoUrl returns null for an account without a photo, so the NullPointerException
            // from toString leaves the URL null.
            try {
                accountPhotoUrl = acct.getPhotoUrl().toString();
            } catch (NullPointerException e) {
                accountPhotoUrl = null;
            }
            signedIn = true;
            AccountUtil.setSignInStatus(signedIn);

            // Non-cancelable so the user cannot dismiss the dialog while the account fetch is
            // pending.
            showProgress(false);

            HttpUtil.getAccountInfo(accountId, accountEmail);

        } else {
            // Signed out, show unauthenticated UI.
            signedIn = false;
            AccountUtil.setSignInStatus(signedIn);

            updateAccountView(DECO_MODE_NULL, null);
        }
    }

    private void startSignIn() {

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The result comes back to onActivityResult with request code 9001.
        startActivityForResult(signInIntent, 9001);
    }

    private void signOut() {

        // Google sign-out finishes asynchronously, and its callback resets the view. The local
        // state below is cleared right away without waiting for it.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        onSignOutResult(status);
                    }

                    public void onSignOutResult(Status status) {
                        updateAccountView(DECO_MODE_NULL, null);
                    }
                });

        signedIn = false;
        // Saved here as well as inside clearSavedAccount, which writes the same key as false.
        prefsEditor.putBoolean("isSignedIn", signedIn).apply();
        clearSavedAccount();
        // The account update below saves these fields again, so they are cleared too.
        loadSavedAccount();

        AccountUtil.updateAccount();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Util.debug(logTag, "onConnectionFailed:" + connectionResult);
    }

    /**
     * The shown flag is written before the dialog appears, so it counts as shown whether the user
     * accepts or cancels. handleAccountInfo checks this flag and will not offer the dialog again.
     */
    private void showGoProDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(R.string.dialog_go_pro);

        builder.setPositiveButton(R.string.account_go_pro, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openPurchase();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        prefsEditor.putBoolean("isGoProDialogShowed", true).apply();

        builder.show();
    }

    /**
     * The dialog is built once with the loading message. Each call only updates whether back press
     * may dismiss it.
     */
    private void showProgress(boolean cancelable) {

        // The dialog is created once and reused; hideProgress dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(appContext);

            progressDialog.setMessage(getString(R.string.progress_loading));
            progressDialog.setIndeterminate(true);
        }

        progressDialog.setCancelable(cancelable);

        progressDialog.show();
    }

    private void hideProgress() {

        // Safe to call when no dialog was ever created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void confirmLogOut() {

        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(R.string.dialog_log_out_confirm)
                .setTitle(R.string.account_log_out);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                EventBus.getDefault().post(new StopVpnEvent());
                signOut();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.show();
    }

    private void startLoadingAnimation() {

        loadingText.setVisibility(View.VISIBLE);

        // An INFINITE repeatCount pulses the text indefinitely. If the animation throws, the text
        // stays visible without the pulse.
        try {
        ViewAnimator
                .animate(loadingText)
                .pulse()
                .repeatCount(ValueAnimator.INFINITE)
                .start();
        } catch (AndroidRuntimeException e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {

        // GONE also removes the label from the layout, so it takes no space in loaded modes.
        loadingText.setVisibility(View.GONE);

    }

    /**
     * Shows the error string in the loading label and reveals the retry button. Exceptions from
     * the views are printed and ignored, so a call after the view is gone has no visible effect.
     */
    private void showNetworkError() {

        try {
            loadingText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);

            loadingText.setText(R.string.me_network_error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the whole account view. DECO_MODE_NULL clears the labels, pulses the loading text,
     * draws an empty arc and shows guest items. DECO_MODE_FREE shows remaining data with guest
     * items. DECO_MODE_VIP shows remaining data with the pro items and photo. Mode 3 shows days
     * left, a full arc and the renew items. Each case builds a new adapter, and info must be
     * non-null for every mode but NULL.
     */
    private void updateAccountView(int mode, AccountInfo info) {

        switch (mode) {
            case DECO_MODE_NULL:
                usageText.setText("");
                unitText.setText("");

                startLoadingAnimation();

                retryButton.setVisibility(View.GONE);

                updateUsageChart(DECO_MODE_NULL, 0, 0);

                addUsageButton.setVisibility(View.GONE);

                currentMeItems = guestMeItems;
                gridAdapter = new MeGridAdapter(appContext, currentMeItems);
                gridView.setAdapter(gridAdapter);
                break;

            case DECO_MODE_FREE:
                // The remaining value is cast to int, then divided by 1024 with integer division
                // and shown with the label M. For example, 512000 becomes 500 and 1500 becomes 1.
                usageText.setText(String.valueOf((int) info.getDataRemain() / 1024));
                unitText.setText("M");

                hideLoading();

                updateUsageChart(DECO_MODE_FREE, info.getDataRemain(), info.getDataMaxLimit());

                retryButton.setVisibility(View.GONE);

                addUsageButton.setVisibility(View.GONE);

                currentMeItems = guestMeItems;
                gridAdapter = new MeGridAdapter(appContext, currentMeItems);
                gridView.setAdapter(gridAdapter);
                break;

            case DECO_MODE_VIP:
                usageText.setText(String.valueOf((int) info.getDataRemain() / 1024));
                unitText.setText("M");

                hideLoading();

                // This mode draws the same data chart as the free mode; only the grid list
                // differs.
                updateUsageChart(DECO_MODE_FREE, info.getDataRemain(), info.getDataMaxLimit());

                retryButton.setVisibility(View.GONE);

                addUsageButton.setVisibility(View.GONE);

                currentMeItems = proMeItems;
                // Index 0 is the sign-in or log-out item, so the account photo becomes its icon.
                currentMeItems.get(0).setIconUrl(accountPhotoUrl);
                gridAdapter = new MeGridAdapter(appContext, currentMeItems);
                gridView.setAdapter(gridAdapter);
                break;

            // Mode 3 comes from handleAccountInfo for pro accounts and shows days until expiry
            // instead of data.
            case 3:
                usageText.setText(formatDaysLeft(info.getExpiredDate()));
                unitText.setText(formatDaysUnit(info.getExpiredDate()));

                hideLoading();

                // With DECO_MODE_VIP the arc is drawn full whatever the expiry date is.
                updateUsageChart(DECO_MODE_VIP, 0, 0);

                retryButton.setVisibility(View.GONE);

                addUsageButton.setVisibility(View.GONE);

                currentMeItems = renewMeItems;
                currentMeItems.get(0).setIconUrl(accountPhotoUrl);
                gridAdapter = new MeGridAdapter(appContext, currentMeItems);
                gridView.setAdapter(gridAdapter);
                break;

        }

    }

    /**
     * Missing keys fall back to empty strings, false and zero. After clearSavedAccount this leaves
     * every field at those defaults.
     */
    private void loadSavedAccount() {

        accountId = prefs.getString("account_id", "");
        accountDisplayName = prefs.getString("account_displayName", "");
        accountEmail = prefs.getString("account_email", "");
        accountPhotoUrl = prefs.getString("account_photo", "");
        accountIsPro = prefs.getBoolean("account_isPro", false);
        accountExpiredDate = prefs.getLong("account_expiredDate", 0);
        accountDataRemain = prefs.getLong("account_dataRemain", 0);
        checkInCount = prefs.getInt("account_check_in_count", 0);
        checkedInToday = prefs.getBoolean("account_is_checked_in_today", false);

    }

    /**
     * Writes default values rather than removing the keys. The single apply at the end commits
     * them all together.
     */
    private void clearSavedAccount() {

        prefsEditor.putBoolean("isSignedIn", false);

        prefsEditor.putString("account_id", "");
        prefsEditor.putString("account_displayName", "");
        prefsEditor.putString("account_email", "");
        prefsEditor.putString("account_photo", "");
        prefsEditor.putBoolean("account_isPro", false);
        prefsEditor.putLong("account_expiredDate", 0);
        prefsEditor.putLong("account_dataRemain", 0);
        prefsEditor.putInt("account_check_in_count", 0);
        prefsEditor.putBoolean("account_is_checked_in_today", false);

        prefsEditor.apply();
    }

    /**
     * Integer division truncates toward zero, then one is added, so any part of a day counts as a
     * whole day. For 36 hours left, 129600000 / 86400000 = 1, plus 1 gives 2. For an expiry 10
     * hours ago, -36000000 / 86400000 = 0, plus 1 gives 1.
     */
    private String formatDaysLeft(long expiredDate) {

        long left = (expiredDate - System.currentTimeMillis()) / 24 / 60 / 60 / 1000 + 1;

        return String.valueOf(left);
    }

    /**
     * Uses the same count as formatDaysLeft. A count of 1 or 0 gets the singular unit, and any
     * other value, negative ones included, gets the plural. The count is 0 when expiry was between
     * one and two days ago: for example, -1.5 days truncates to -1, plus 1 gives 0.
     */
    private String formatDaysUnit(long expiredDate) {
        long left = (expiredDate - System.currentTimeMillis()) / 24 / 60 / 60 / 1000 + 1;

        String daysUnit;

        if (left == 1) {
            daysUnit = appContext.getString(R.string.day);
        } else if (left != 0) {
            daysUnit = appContext.getString(R.string.days);
        } else {
            daysUnit = appContext.getString(R.string.day);
        }

        return daysUnit;
    }

    /**
     * Shown by handleAccountInfo for status 9001. OK leads to the app's store page through
     * openRateApp.
     */
    private void showUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(R.string.dialog_need_update)
                .setTitle(R.string.dialog_need_update_title);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                openRateApp();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.show();
    }

    private void openRateApp() {

        analytics.capture("rate");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appContext.getPackageName()));
        // Fall back to the web store page when no market app can handle the intent.
        if (intent.resolveActivity(appContext.getPackageManager()) != null) {
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appContext.getPackageName()));
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
        }
    }

    private void openPurchase() {

        analytics.capture("click_premium");
        // The result returns to onActivityResult with request code 9002.
        startActivityForResult(new Intent(appContext, PurchaseActivity.class), 9002);
    }

    /**
     * Each call adds new series to the DecoView rather than replacing earlier ones, and
     * seriesIndex tracks the latest data series. DECO_MODE_NULL draws one background arc over the
     * range 0 to 1. The other modes draw a full background arc plus a data series that starts at 0
     * and is animated to its value after a 500 ms show.
     */
    private void updateUsageChart(int mode, long dataRemain, long dataMaxLimit) {

        int seriesBackColor = Color.argb(255, 169, 174, 251);
        int seriesMainColor = Color.argb(255, 65, 220, 75);

        switch (mode) {
            case DECO_MODE_NULL:

                SeriesItem seriesNull = new SeriesItem.Builder(seriesBackColor)
                        .setRange(0, 1, 1)
                        .setInitialVisibility(true)
                        .setLineWidth(20f)
                        .build();

                decoView.addSeries(seriesNull);

                decoView.addEvent(new DecoEvent.Builder(DecoEvent.EventType.EVENT_SHOW, true)
                        .setDelay(0)
                        .setDuration(500)
                        .build());

                break;

            case DECO_MODE_FREE:

                // The background spans the whole limit and starts full, so it shows the unused
                // part behind the data series.
                SeriesItem seriesBackFree = new SeriesItem.Builder(seriesBackColor)
                        .setRange(0, dataMaxLimit, dataMaxLimit)
                        .setInitialVisibility(false)
                        .setLineWidth(20f)
                        .build();

                decoView.addSeries(seriesBackFree);

                dataSeries = new SeriesItem.Builder(seriesMainColor)
                        .setRange(0, dataMaxLimit, 0)
                        .setInitialVisibility(false)
                        .setLineWidth(20f)
                        .build();

                seriesIndex = decoView.addSeries(dataSeries);

                decoView.addEvent(new DecoEvent.Builder(DecoEvent.EventType.EVENT_SHOW, true)
                        .setDelay(0)
                        .setDuration(500)
                        .build());

                // Animates the data series from 0 to dataRemain over 1500 ms. With a limit of 1000
                // and 250 remaining, the arc fills a quarter of its 234 degrees.
                decoView.addEvent(new DecoEvent.Builder(dataRemain).setIndex(seriesIndex)
                        .setDelay(0)
                        .setDuration(1500)
                        .build());

                break;

            case DECO_MODE_VIP:

                // A fixed 0 to 100 range, so the pro chart does not depend on any account value.
                SeriesItem seriesBackVip = new SeriesItem.Builder(seriesBackColor)
                        .setRange(0, 100, 100)
                        .setInitialVisibility(false)
                        .setLineWidth(20f)
                        .build();

                decoView.addSeries(seriesBackVip);

                dataSeries = new SeriesItem.Builder(seriesMainColor)
                        .setRange(0, 100, 0)
                        .setInitialVisibility(false)
                        .setLineWidth(20f)
                        .build();

                seriesIndex = decoView.addSeries(dataSeries);

                decoView.addEvent(new DecoEvent.Builder(DecoEvent.EventType.EVENT_SHOW, true)
                        .setDelay(0)
                        .setDuration(500)
                        .build());

                // Fills the data series to the top of its 100 range.
                decoView.addEvent(new DecoEvent.Builder(100.0F).setIndex(seriesIndex)
                        .setDelay(0)
                        .setDuration(1500)
                        .build());
                break;
        }
    }

    /**
     * Three outcomes by status. A timeout (HTTP 408) clears the sign-in, resets the view, shows a
     * toast and the network error with retry. Any other non-200 status shows the server's error
     * text and resets, and 9001 also offers the update dialog. A 200 saves the account and config
     * fields, posts a UiUpdateEvent and picks a view mode.
     */
    @Subscribe
    public void handleAccountInfo(AccountInfoGotEvent event) {

        AccountInfo accountInfo = event.getAccountInfo();

        int result = event.getStatus();

        if (result == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            signedIn = false;
            prefsEditor.putBoolean("isSignedIn", signedIn);
            prefsEditor.apply();
            hideProgress();

            try {
                updateAccountView(DECO_MODE_NULL, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Util.showToast(R.string.toast_login_failed);
            analytics.capture("log_in_interface_failed");

            showNetworkError();

        } else if (result != HttpURLConnection.HTTP_OK) {
            Util.debug(logTag, "onAccountInfoGotEvent: " + result);

            // On this path the event's AccountInfo must be non-null, since its error text is
            // shown.
            Toast.makeText(appContext, accountInfo.getError(), Toast.LENGTH_SHORT).show();

            signedIn = false;
            prefsEditor.putBoolean("isSignedIn", signedIn);
            prefsEditor.apply();
            hideProgress();
            updateAccountView(DECO_MODE_NULL, null);

            if (result == 9001) showUpdateDialog();

        } else {

            // These values come from the member fields: from the sign-in result, or, after
            // signOut, from the emptied saved fields.
            prefsEditor.putString("account_id", accountId).apply();
            prefsEditor.putString("account_displayName", accountDisplayName).apply();
            prefsEditor.putString("account_email", accountEmail).apply();
            prefsEditor.putString("account_photo", accountPhotoUrl).apply();
            AccountUtil.setLogIn(true);

            // Any nonzero config value turns the flag on; only 0 turns it off. The toolbox flag
            // below follows the same rule.
            if (accountInfo.getConfigDu() == 0) {
                prefsEditor.putBoolean("ad_du_show", false).apply();
            } else {
                prefsEditor.putBoolean("ad_du_show", true).apply();
            }

            if (accountInfo.getConfigToolbox() == 0) {
                prefsEditor.putBoolean("ad_toolbox_show", false).apply();
            } else {
                prefsEditor.putBoolean("ad_toolbox_show", true).apply();
            }

            prefsEditor.putInt("account_check_in_count", accountInfo.getCheckInCount()).apply();

            // UiUpdateEvent carries true when the user has not checked in today and false when
            // already checked in.
            if (accountInfo.getIsCheckedInToday() == 1) {
                prefsEditor.putBoolean("account_is_checked_in_today", true).apply();
                EventBus.getDefault().post(new UiUpdateEvent(false));
            } else {
                prefsEditor.putBoolean("account_is_checked_in_today", false).apply();
                EventBus.getDefault().post(new UiUpdateEvent(true));
            }

            // Signed-in pro accounts get mode 3 and DotAdInitEvent(false). Signed-in non-pro
            // accounts get DECO_MODE_VIP, a data chart with the log-out grid. Signed-out users get
            // DECO_MODE_FREE with the guest grid. All three post FbAdInitEvent(true).
            if (signedIn) {
                // show signed in state

                if (accountInfo.getIsPro() == 1) {
                    // if pro
                    prefsEditor.putBoolean("account_isPro", true).apply();
                    prefsEditor.putLong("account_expiredDate",
                            accountInfo.getExpiredDate()).apply();

                    updateAccountView(3, accountInfo);

                    hideProgress();

                    EventBus.getDefault().post(new FbAdInitEvent(true));
                    EventBus.getDefault().post(new DotAdInitEvent(false));

                } else {
                    // if not pro
                    prefsEditor.putBoolean("account_isPro", false).apply();
                    prefsEditor.putLong("account_dataRemain",
                            accountInfo.getDataRemain()).apply();
                    updateAccountView(2, accountInfo);

                    hideProgress();

                    boolean isGoProDialogShowed = prefs.getBoolean(
                            "isGoProDialogShowed", false);
                    // The upgrade prompt appears once: when less than a fifth of the limit remains
                    // and it has not been shown before. With a limit of 1000, 150 remaining is
                    // below 200 and triggers it, while 250 does not.
                    if (accountInfo.getDataRemain()
                            < accountInfo.getDataMaxLimit() * 0.2 && !isGoProDialogShowed) {

                        showGoProDialog();
                    }

                    EventBus.getDefault().post(new FbAdInitEvent(true));
                    EventBus.getDefault().post(new DotAdInitEvent(true));
                }

            } else {
                // show not signed in state
                prefsEditor.putLong("account_dataRemain",
                        accountInfo.getDataRemain()).apply();
                updateAccountView(DECO_MODE_FREE, accountInfo);

                hideProgress();

                EventBus.getDefault().post(new FbAdInitEvent(true));
                EventBus.getDefault().post(new DotAdInitEvent(true));
            }
        }
    }

    @Subscribe
    public void handleSignInEvent(SignInEvent event) {

        analytics.capture("sign_in_from_connect");
        startSignIn();
    }
}
