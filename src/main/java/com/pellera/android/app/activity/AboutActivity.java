/*
 * Shows the about screen with the app's build version name, clickable terms and privacy links, and
 * a feedback button. The toolbar home button closes the screen the same way as pressing back.
 */
package com.pellera.android.app.activity;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.AppResources;
import com.pellera.android.app.AndroidVersionInfo;
import com.pellera.android.toolkit.AppTools;

public final class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.about);
        View viewById = findViewById(AppResources.id.app_info_versionCode);
        AndroidVersionInfo versionInfo = AppTools.INSTANCE.getVersionInfo(this);
        TextView textView = (TextView) viewById;
        Intrinsics.checkNotNull(textView);
        // The build label is a formatted string resource filled with the version name taken from
        // AppTools.
        textView.setText(getString(AppResources.string.app_info_build, versionInfo.getName()));
        View findViewById = findViewById(AppResources.id.terms_button);
        ((TextView) findViewById).setMovementMethod(LinkMovementMethod.getInstance());
        View findViewById2 = findViewById(AppResources.id.privacy_button);
        ((TextView) findViewById2).setMovementMethod(LinkMovementMethod.getInstance());
        View findViewById3 = findViewById(AppResources.id.feedback_button);
        ((TextView) findViewById3).setOnClickListener(view -> AppTools.INSTANCE.sendFeedback(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // android.R.id.home is the toolbar's up button, handled here as a back press; all other
        // items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
