/*
 * Shows the terms screen: the back button finishes the activity, a privacy line is rendered from
 * HTML as a tappable link, and the terms body is filled from NetworkUtils.readEula.
 */
package com.landato.trinus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.landato.trinus.NetworkUtils;
import com.landato.trinus.test.R;

public class TermsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView privacyLink = findViewById(R.id.textPrivacyLink);
        privacyLink.setText(Html.fromHtml("Privacy Policy at <a href='http://vrapp.example/privacy.html'>http://vrapp.example/privacy.html</a>"));
        // Needed for the anchor in the HTML text to respond to taps; without it the link is drawn
        // but does nothing.
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        String termsText = NetworkUtils.readEula(TermsActivity.this);
        // On null the terms view keeps its layout text.
        if (termsText != null) {
            ((TextView)findViewById(R.id.textTerms)).setText(termsText);
        }
    }
}
