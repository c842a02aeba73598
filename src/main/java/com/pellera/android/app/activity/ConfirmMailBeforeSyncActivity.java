/*
 * Asks the user to confirm their email address before a sync, taking the sync direction from the
 * launching intent's syncWay extra. Resending the confirmation mail and pressing continue both
 * lead to the roaming check for that direction, while cancel opens the main activity.
 */
package com.pellera.android.app.activity;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.pellera.android.AppResources;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.SyncWay;
import com.pellera.android.toolkit.Checks;
import com.pellera.android.toolkit.NetTools;

public final class ConfirmMailBeforeSyncActivity extends Activity {
    @Override // android.app.Activity
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.confirm_mail);
        Bundle extras = getIntent().getExtras();
        // The screen cannot work without extras, and a missing bundle throws here.
        Intrinsics.checkNotNull(extras);
        // A missing syncWay key becomes the string "null" through String.valueOf. The checkNotNull
        // below throws if fromString returns null for the value.
        final SyncWay way = SyncWay.Companion.fromString(String.valueOf(extras.get("syncWay")));
        Intrinsics.checkNotNull(way);
        TextView confirmMailTextView = (TextView) findViewById(AppResources.id.confirmMail_mail);
        Preferences prefs = new Preferences(this);
        confirmMailTextView.setText(getString(AppResources.string.confirmMail_mail, prefs.getEmailInfo().getEmail()));
        ((Button) findViewById(AppResources.id.confirmMail_resendButton)).setOnClickListener(view -> {
            // The roaming check is passed as a callback, so it runs only when resendConfirmEmail
            // calls back, not right after the click.
            NetTools.INSTANCE.resendConfirmEmail(this, context -> {
                Checks.INSTANCE.checkIfRoamingIsActiveBeforeSync(this, way);
                return Unit.INSTANCE;
            });
        });

        ((Button) findViewById(AppResources.id.confirmMail_continueButton)).setOnClickListener(view -> {
            Checks.INSTANCE.checkIfRoamingIsActiveBeforeSync(this, way);
        });
        ((Button) findViewById(AppResources.id.confirmMail_cancelButton)).setOnClickListener(view2 -> {
            // Opens the main activity without finishing this one.
            startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
        });
    }
}
