/*
 * Guide step that shows the agreement page whose URL is stored in Preferences, with an agree
 * button that sends the acceptance in the background through NetTools. When no URL is stored, the
 * page is never shown and the guide moves straight on to its next activity.
 */
package com.pellera.android.guide;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.NetTools;

public final class GDPRActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.guide_gdpr);
        String agreementUrl = (new Preferences(this)).getAgreementRequired();
        // A null URL and an empty string both count as no agreement to show.
        if (agreementUrl != null && !agreementUrl.equals("")) {
            WebView webView = (WebView)this.findViewById(R.id.webView);
            webView.setScrollBarStyle(33554432);
            webView.setBackgroundColor(-1);
            WebSettings settings = webView.getSettings();
            settings.setNeedInitialFocus(false);
            webView.setWebViewClient(AppTools.INSTANCE.getWebViewClient(this));
            webView.loadUrl(agreementUrl);
            ((Button)this.findViewById(R.id.agree_button)).setOnClickListener(clickedView -> {
                // The click only starts the background send; this activity does not navigate
                // anywhere itself at this point.
                NetTools.INSTANCE.sendUserAgreementInBackground(this);
            });
        } else {
            // No agreement to accept, continue with the guide
            Activities.INSTANCE.startNextGuideActivity(this, null);
        }

    }
}
