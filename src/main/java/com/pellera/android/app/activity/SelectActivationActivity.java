/*
 * Offers two ways to activate: the purchase button opens the more-info URL through AppTools, and
 * the enter-key button opens the licence key entry screen.
 */
package com.pellera.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.AppResources;
import com.pellera.android.toolkit.AppTools;

public final class SelectActivationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.select_activation);

        Button purchase = (Button) findViewById(AppResources.id.purchase_button);
        purchase.setOnClickListener((View v) -> {
            AppTools.INSTANCE.openShowMoreInfoUrl(SelectActivationActivity.this);
        });

        Button enterKey = (Button) findViewById(AppResources.id.enterKey_button);
        enterKey.setOnClickListener((View v) -> {
            // This screen is not finished, so pressing back on the key entry screen returns here.
            startActivity(new Intent(SelectActivationActivity.this, Activities.INSTANCE.getEnterLicenceKeyActivity()));
        });
    }
}
