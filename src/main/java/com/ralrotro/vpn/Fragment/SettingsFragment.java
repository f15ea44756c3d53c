/*
 * Shows the app's settings screen: four on/off switches saved through PreferenceHelper, plus rows
 * that open feedback, the store rating page, About, Q&A and a restore-defaults prompt. onAttach
 * must run first because onCreate builds the feedback agent from the stored context. onCreateView
 * finds and wires every row, and onResume then reloads the four booleans from preferences and
 * pushes them into the switches. Each switch keeps one boolean field, its switch and its stored
 * preference in step, and restoreDefaults resets all three layers together. Page and session
 * analytics start in onResume and stop in onPause.
 */
package com.ralrotro.vpn.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.ralrotro.vpn.Activity.AboutActivity;
import com.ralrotro.vpn.Activity.QNAActivity;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.View.ListButton;
import com.umeng.fb.FeedbackAgent;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Resolves to the simple class name "SettingsFragment" and labels this screen in the analytics
     * page calls.
     */
    private static final String pageName = SettingsFragment.class.getSimpleName();
    private FeedbackAgent feedbackAgent;
    private AnalyticsOne analytics;
    private Context context;
    private ListButton startOnBootButton, autoDisconnectButton, tcpModeButton, feedbackButton, rateButton, aboutButton, qnaButton, resetButton, autoReconnectButton;
    /**
     * Cached switch states that the switch click handlers flip. They stay valid only while
     * onResume and restoreDefaults keep them equal to the stored preferences.
     */
    private boolean startOnBoot, autoDisconnect, tcpMode, autoReconnect;

    /**
     * Creates a new instance
     *
     * @return A new Object
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = MyApplication.analytics;
        // context is the value stored by onAttach, which the fragment lifecycle calls before
        // onCreate, so it is already set here.
        feedbackAgent = new FeedbackAgent(context);
        feedbackAgent.closeAudioFeedback();
        feedbackAgent.setWelcomeInfo(getString(R.string.umeng_feedback_welcome));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reading these in onResume rather than onCreateView means values changed while the screen
        // was hidden show up when it returns.
        autoDisconnect = PreferenceHelper.getBoolean(PreferenceHelper.SETTINGS_AUTO_DISCONNECT);
        startOnBoot = PreferenceHelper.getBoolean(PreferenceHelper.SETTINGS_START_ON_BOOT);
        tcpMode = PreferenceHelper.getBoolean(PreferenceHelper.SETTINGS_TCP_MODE);
        autoReconnect = PreferenceHelper.getBoolean(PreferenceHelper.SETTINGS_AUTO_RECONNECT);

        // The buttons were assigned in onCreateView, which runs before onResume, so they are
        // non-null here.
        startOnBootButton.setSwitchValue(startOnBoot);
        autoDisconnectButton.setSwitchValue(autoDisconnect);
        tcpModeButton.setSwitchValue(tcpMode);
        autoReconnectButton.setSwitchValue(autoReconnect);
        // Starts page and session tracking; onPause ends both in the same order before calling
        // super.
        analytics.pageResume(getActivity(), pageName);
        analytics.sessionResume(getActivity());
    }

    @Override
    public void onPause() {
        analytics.pagePause(getActivity(), pageName);
        analytics.sessionPause(getActivity());

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Start on Boot List button
        startOnBootButton = (ListButton) rootView.findViewById(R.id.settings_start_on_boot);
        startOnBootButton.setTitleText(getString(R.string.setting_start_on_boot));
        // MODE_SETTINGS is used for the four switch rows and MODE_DEFAULT for the plain entries that
        // route through this fragment's onClick.
        startOnBootButton.setMode(ListButton.MODE_SETTINGS);
        // The listener returns false, so touches on the row are not consumed and the row's normal
        // touch handling still runs.
        startOnBootButton.setOnTouchListener(passThroughTouchListener);
        // The handler flips the cached field instead of reading the switch. For example, with
        // startOnBoot false, a click sets it to true, shows true and stores true. If the field
        // drifted from the switch, the two would flip out of step.
        startOnBootButton.getSwitch().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOnBoot = !startOnBoot;
                startOnBootButton.setSwitchValue(startOnBoot);
                PreferenceHelper.set(PreferenceHelper.SETTINGS_START_ON_BOOT, startOnBoot);
            }
        });


        // Auto disconnect List button
        autoDisconnectButton = (ListButton) rootView.findViewById(R.id.settings_auto_disconnect);
        autoDisconnectButton.setTitleText(getString(R.string.setting_auto_disconnect));
        autoDisconnectButton.setMode(ListButton.MODE_SETTINGS);
        autoDisconnectButton.setOnTouchListener(passThroughTouchListener);
        autoDisconnectButton.getSwitch().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoDisconnect = !autoDisconnect;
                autoDisconnectButton.setSwitchValue(autoDisconnect);
                PreferenceHelper.set(PreferenceHelper.SETTINGS_AUTO_DISCONNECT, autoDisconnect);
                // Of the four switches, only the start-on-boot handler sends no analytics event.
                analytics.capture("auto_disconnect");
            }
        });


        // TCP Mode List button
        tcpModeButton = (ListButton) rootView.findViewById(R.id.settings_tcp_mode);
        tcpModeButton.setTitleText(getString(R.string.setting_tcp_mode));
        tcpModeButton.setMode(ListButton.MODE_SETTINGS);
        tcpModeButton.setOnTouchListener(passThroughTouchListener);
        tcpModeButton.getSwitch().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tcpMode = !tcpMode;
                tcpModeButton.setSwitchValue(tcpMode);
                PreferenceHelper.set(PreferenceHelper.SETTINGS_TCP_MODE, tcpMode);
                analytics.capture("tcp_mode");
            }
        });


        // Auto Reconnect List button
        autoReconnectButton = (ListButton) rootView.findViewById(R.id.settings_auto_reconnect);
        autoReconnectButton.setTitleText(getString(R.string.setting_reconnect));
        autoReconnectButton.setMode(ListButton.MODE_SETTINGS);
        autoReconnectButton.setOnTouchListener(passThroughTouchListener);
        autoReconnectButton.getSwitch().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoReconnect = !autoReconnect;
                autoReconnectButton.setSwitchValue(autoReconnect);
                PreferenceHelper.set(PreferenceHelper.SETTINGS_AUTO_RECONNECT, autoReconnect);
                analytics.capture("auto_reconnect");
            }
        });


        // Feedback List button
        feedbackButton = (ListButton) rootView.findViewById(R.id.feedback);
        feedbackButton.setTitleText(getString(R.string.account_feedback));
        feedbackButton.setMode(ListButton.MODE_DEFAULT);
        // The five plain rows share this fragment as their click listener, and onClick tells them
        // apart by view id.
        feedbackButton.setOnClickListener(this);


        // Rate List button
        rateButton = (ListButton) rootView.findViewById(R.id.rate);
        rateButton.setTitleText(getString(R.string.account_rate));
        rateButton.setMode(ListButton.MODE_DEFAULT);
        rateButton.setOnClickListener(this);


        // About List button
        aboutButton = (ListButton) rootView.findViewById(R.id.about);
        aboutButton.setTitleText(getString(R.string.account_about));
        aboutButton.setMode(ListButton.MODE_DEFAULT);
        aboutButton.setOnClickListener(this);

        // QNA List button
        qnaButton = (ListButton) rootView.findViewById(R.id.qna);
        qnaButton.setTitleText(getString(R.string.activity_title_qna));
        qnaButton.setMode(ListButton.MODE_DEFAULT);
        qnaButton.setOnClickListener(this);

        // Restore default List button
        resetButton = (ListButton) rootView.findViewById(R.id.buttonReset);
        resetButton.setTitleText(getString(R.string.button_restore));
        resetButton.setMode(ListButton.MODE_DEFAULT);
        resetButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for later use by onCreate, onClick and showResetDialog, which build the feedback
        // agent, intents and the dialog from it.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Ids that match no case fall through and do nothing.
        switch (v.getId()) {
            case R.id.feedback:
                // The APP_STATUS_DESTROYED flag is set to true only before the feedback and rate
                // actions, not before About or Q&A.
                PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
                analytics.capture("feedback");
                feedbackAgent.startFeedbackActivity();
                // Overrides the transition for the screen just started. The new screen slides in
                // from the left while the current one stays in place.
                getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
                break;

            case R.id.rate:
                PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
                analytics.capture("rate");
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                // The market: scheme is tried first so the link can open a store app directly if
                // one handles it.
                rateIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                // resolveActivity returns null when no installed activity accepts the intent. The
                // else branch then points the same intent at the https store web page for this
                // package instead.
                if (rateIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(rateIntent);
                    getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
                } else {
                    rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    startActivity(rateIntent);
                    getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
                }
                break;

            case R.id.about:
                analytics.capture("about");
                startActivity(new Intent(context, AboutActivity.class));
                getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
                break;

            case R.id.qna:
                analytics.capture("qna");
                startActivity(new Intent(context, QNAActivity.class));
                getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.hold_on);
                break;

            case R.id.buttonReset:
                showResetDialog();
                break;
        }
    }

    /**
     * Assigned when the instance is created, so it already exists when onCreateView attaches it to
     * the four switch rows.
     */
    View.OnTouchListener passThroughTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    /**
     * Resets every switch to false in the order preferences, cached fields, then visible switches.
     * The next toggle then flips from false in all three places, and onResume reloads the same
     * false values.
     */
    private void restoreDefaults() {
        PreferenceHelper.set(PreferenceHelper.SETTINGS_START_ON_BOOT, false);
        PreferenceHelper.set(PreferenceHelper.SETTINGS_AUTO_DISCONNECT, false);
        PreferenceHelper.set(PreferenceHelper.SETTINGS_TCP_MODE, false);
        PreferenceHelper.set(PreferenceHelper.SETTINGS_AUTO_RECONNECT, false);
        startOnBoot = autoDisconnect = tcpMode = autoReconnect = false;
        startOnBootButton.setSwitchValue(false);
        autoDisconnectButton.setSwitchValue(false);
        tcpModeButton.setSwitchValue(false);
        autoReconnectButton.setSwitchValue(false);
        // One event covers the whole reset; the four switch handlers send no separate events here.
        analytics.capture("restore_defaults");
    }

    /**
     * Defaults are restored only when the user confirms. The dialog uses the context stored at
     * attach time.
     */
    private void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_reset_confirm).setTitle(R.string.button_restore);
        // The positive button calls restoreDefaults and nothing else. The dialog closes itself
        // after any button press.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                restoreDefaults();
            }
        });
        // The cancel handler is empty, so pressing it just closes the dialog and leaves all
        // settings unchanged.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }
}
