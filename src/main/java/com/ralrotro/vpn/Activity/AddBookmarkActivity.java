/*
 * Collects a title and a URL from the user, normalises the URL and saves it as a Bookmark, then
 * closes. Done checks in order: title present, URL present, then the Patterns.WEB_URL match; each
 * failure shows a toast and puts the keyboard back on the field at fault. Cancel records an
 * analytics event and finishes. Transitions are turned off on pause and resume, and both report to
 * the shared analytics instance.
 */
package com.ralrotro.vpn.Activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.ralrotro.vpn.Model.Bookmark;
import com.ralrotro.vpn.MyApplication;
import com.ralrotro.vpn.R;
import com.ralrotro.vpn.Util.PreferenceHelper;

public class AddBookmarkActivity extends AppCompatActivity {
    private static final String TAG = AddBookmarkActivity.class.getSimpleName();
    private final Context context = this;

    private EditText titleEditText;
    private EditText urlEditText;
    private Button doneButton;
    private Button cancelButton;
    private String title;
    private String url;
    private AnalyticsOne analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bookmark);
        // Makes the window fill the screen in both directions, whatever size its theme would
        // otherwise give it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        analytics = MyApplication.analytics;

        doneButton = (Button) findViewById(R.id.buttonDone);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        titleEditText = (EditText) findViewById(R.id.editTextTitle);
        urlEditText = (EditText) findViewById(R.id.editTextUrl);

        // Focuses the title field and asks for the keyboard as soon as the screen opens.
        showSoftKeyboard(titleEditText);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.capture("url_add");
                title = titleEditText.getText().toString();
                // Only the scheme is lowercased; paths and queries may be case-sensitive.
                url = urlEditText.getText().toString();
                int schemeEnd = url.indexOf(':') + 1;
                url = url.substring(0, schemeEnd).toLowerCase() + url.substring(schemeEnd);

                if (title.equals("")) {
                    Toast.makeText(context, "Please input title", Toast.LENGTH_SHORT).show();
                    showSoftKeyboard(titleEditText);
                } else if (url.equals("")) {
                    Toast.makeText(context, "Please input url", Toast.LENGTH_SHORT).show();
                    showSoftKeyboard(urlEditText);
                } else {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }

                    // Verify URL
                    url = Uri.parse(url).toString();
                    // Only a URL matching Android's WEB_URL pattern is saved, and finish follows
                    // the save, so the screen closes only after a match.
                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        new Bookmark(title, url).save();
                        finish();
                    } else {
                        Toast.makeText(context, "Invalid url", Toast.LENGTH_SHORT).show();
                        showSoftKeyboard(urlEditText);
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.capture("url_cancel");
                finish();
            }
        });
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view actually took focus; SHOW_IMPLICIT lets the
        // system decline to show it.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onResume() {
        // Passing 0 for both animations turns off the transition when this screen appears.
        overridePendingTransition(0, 0);
        super.onResume();
        analytics.pageResume(this, TAG);
        analytics.sessionResume(this);
    }

    @Override
    protected void onPause() {
        // Turns off the exit transition, matching onResume.
        overridePendingTransition(0, 0);
        analytics.pagePause(this, TAG);
        analytics.sessionPause(this);
        // Sets APP_STATUS_DESTROYED to true on every pause, the same flag MyApplication sets at
        // start.
        PreferenceHelper.set(PreferenceHelper.APP_STATUS_DESTROYED, true);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
