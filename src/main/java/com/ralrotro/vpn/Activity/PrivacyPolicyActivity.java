/*
 * Shows the privacy-policy string, rendered from HTML, inside the QNA screen's layout, under a
 * toolbar whose up arrow closes the screen.
 */
package com.ralrotro.vpn.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralrotro.vpn.R;

/**
 * Shows the privacy policy text in the same layout as the QNA screen.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity_qna layout, so the toolbar and text_qna_info ids used below must
        // exist in it.
        setContentView(R.layout.activity_qna);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_title_privacy_policy);

        TextView infoText = (TextView) findViewById(R.id.text_qna_info);
        // The string resource is parsed as HTML, so markup in the policy text becomes styled text
        // instead of literal tags.
        infoText.setText(Html.fromHtml(getString(R.string.info_privacy_policy)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, but the call still falls through to the superclass,
        // which supplies the return value.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
