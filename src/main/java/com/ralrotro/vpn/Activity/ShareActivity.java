/*
 * Offers sharing of the app's store link to Facebook or Google+, and rewards a successful share.
 * Each button logs a click event and then opens the matching share flow. Facebook results come
 * back through the callback manager, and Google+ results through onActivityResult with a fixed
 * request code. Either success path logs its own event and calls onShareSuccess, which grants a
 * share premium to signed-in users, shows a toast and closes. Cancel, error, or a touch on the
 * blank area just closes.
 */
package com.ralrotro.vpn.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.AccountUtil;
import com.ralrotro.vpn.Util.HttpUtil;
import com.ralrotro.vpn.Util.PreferenceHelper;
import com.ralrotro.vpn.Util.Util;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
  private static final String tag = ShareActivity.class.getSimpleName();

  private AnalyticsOne analytics;
  private View blankLayout;
  private TextView descriptionView;
  private ImageButton facebookButton, googlePlusButton;

  /**
   * Receives the results forwarded from onActivityResult and routes them to the callback
   * registered on shareDialog.
   */
  private CallbackManager callbackManager;
  private ShareDialog shareDialog;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_share);
    this.analytics = MyApplication.analytics;
    this.blankLayout = findViewById(R.id.blankLayout);
    this.descriptionView = (TextView) findViewById(R.id.tv_share_description);
    this.facebookButton = (ImageButton) findViewById(R.id.btn_share_to_facebook);
    this.googlePlusButton = (ImageButton) findViewById(R.id.btn_share_to_google_plus);
    this.facebookButton.setOnClickListener(this);
    this.googlePlusButton.setOnClickListener(this);
    // different message guide
    if (AccountUtil.isSignedIn()) {
      this.descriptionView.setText(R.string.share_description_sign_in);
    } else {
      this.descriptionView.setText(R.string.share_description_sign_out);
    }
    // init facebook call back manager
    FacebookSdk.sdkInitialize(getApplicationContext());
    this.callbackManager = CallbackManager.Factory.create();
    this.shareDialog = new ShareDialog(this);
    this.shareDialog.registerCallback(this.callbackManager,
        new FacebookCallback<Sharer.Result>() {
          @Override public void onSuccess(Sharer.Result result) {
            onFacebookShareResult(result);
          }

          public void onFacebookShareResult(Sharer.Result result) {
            Util.debug("FacebookCallback", result.getPostId());
            analytics.capture("share_success_fb");
            onShareSuccess();
          }

          @Override public void onCancel() {
            Util.debug("FacebookCallback", "Cancel");
            finish();
          }

          @Override public void onError(FacebookException error) {
            Util.debug("FacebookCallback", "Error");
            finish();
          }
        });
    // A touch on the area outside the share panel closes the activity; returning false leaves the
    // touch unconsumed.
    this.blankLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        finish();
        return false;
      }
    });
  }

  @Override protected void onPause() {
    overridePendingTransition(0, 0);
    this.analytics.pagePause(this, tag);
    this.analytics.sessionPause(this);
    // Marks the app status as destroyed in preferences each time this screen pauses.
    PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
    super.onPause();
  }

  @Override protected void onResume() {
    overridePendingTransition(0, 0);
    super.onResume();
    this.analytics.pageResume(this, tag);
    this.analytics.sessionResume(this);
  }

  @Override protected void onStop() {
    super.onStop();
  }

  private void shareToFacebook() {
    // The store link is built from the package name, so it always points at the installed app's
    // own listing.
    ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentTitle(getString(R.string.share_content))
        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
        .build();

    new ShareDialog(this).show(shareLinkContent);
  }

  private void shareToGooglePlus() {
    Intent intent = new PlusShare.Builder(this).setType("text/plain")
        .setText(getString(R.string.share_content))
        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
        .getIntent();
    try {
      // The request code must match the one checked in onActivityResult; if no app can handle the
      // intent, the error is logged and the screen stays open.
      startActivityForResult(intent, 45785);
    } catch (ActivityNotFoundException e) {
      Log.wtf(tag, "googlePlusShare: " + e.getMessage());
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the Google+ request is handled here, and any result code other than canceled or OK
    // leaves the screen open; every result, Facebook's included, is then passed to the callback
    // manager below.
    if (requestCode == 45785) {
      if (resultCode == RESULT_CANCELED) {
        Util.debug("G+share", "cancel");
        finish();
      } else if (resultCode == RESULT_OK) {
        Util.debug("G+share", "success");
        this.analytics.capture("share_success_gplus");
        onShareSuccess();
      }
    }
    this.callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Premium is requested only for signed-in users; everyone else just sees the toast before the
   * screen closes.
   */
  private void onShareSuccess() {
    if (AccountUtil.isSignedIn()) {
      HttpUtil.addSharePremium(AccountUtil.getUserId());
    }
    Toast.makeText(this, R.string.toast_share_success, Toast.LENGTH_SHORT).show();
    finish();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_share_to_facebook:
        this.analytics.capture("click_facebook");
        shareToFacebook();
        break;
      case R.id.btn_share_to_google_plus:
        this.analytics.capture("click_googleplus");
        shareToGooglePlus();
      default:
    }
  }
}
