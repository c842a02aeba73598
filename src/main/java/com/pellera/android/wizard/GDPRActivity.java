/*
 * Shows an agreement page in a WebView when Preferences holds a URL that requires the user to
 * agree, and skips straight to the next wizard step when it holds none. The agree button hands the
 * acceptance to NetTools, which sends it in the background.
 */
package com.pellera.android.wizard;

import android.graphics.Color;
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
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide_gdpr);

        Preferences prefs = new Preferences(this);
        String agreementRequiredUrl = prefs.getAgreementRequired();

        // A null or empty URL means no agreement is required. In that case the WebView is never
        // configured and the next wizard activity is started at once.
        if (agreementRequiredUrl == null || agreementRequiredUrl.equals("")) {
            Activities.INSTANCE.startNextWizardActivity(this, null);
        } else {
          WebView wv = findViewById(R.id.webView);
          wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
          wv.setBackgroundColor(Color.WHITE);
          WebSettings ws = wv.getSettings();
          ws.setNeedInitialFocus(false);
          // The client comes from AppTools, so navigation inside the page is handled by that
          // shared client rather than by the WebView's default behaviour.
          wv.setWebViewClient(AppTools.INSTANCE.getWebViewClient(this));
          wv.loadUrl(agreementRequiredUrl);

          GDPRActivity theActivity = this;
          Button agreeBtn = findViewById(R.id.agree_button);
          agreeBtn.setOnClickListener(v -> NetTools.INSTANCE.sendUserAgreementInBackground(theActivity));
        }
    }
}
