/*
 * Guide step for SMS sync settings. If SMS permission is missing, onCreate starts the guide
 * authorisation flow with the action "ACTION_GO_TO_SMS_AUTH". Either way, it then sets up the
 * layout, the next-step button and the progress bar. Each onResume puts a new SmsSettingsFragment
 * into the settings container. The Up/home action goes back to the accounts selection step.
 */
package com.pellera.android.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.d_2;

import com.pellera.android.R_2;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.Permissions;
import com.pellera.android.toolkit.Tools;

public final class SelectSmsActivity extends d_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no return after launching authorisation, so the layout and button below are set
        // up whether or not permission was granted.
        if (!Permissions.INSTANCE.isSmsPermissionGranted(this)) {
            Activities.INSTANCE.startGuideAuthWithAction(this, "ACTION_GO_TO_SMS_AUTH");
        }
        setContentView(R_2.layout.guide_select);
        ((Button) findViewById(R_2.id.button)).setOnClickListener(v ->
            Activities.INSTANCE.startNextGuideActivity(this, null));

        ((ProgressBar) findViewById(R_2.id.guide_progressbar)).setProgress(
            Tools.INSTANCE.setGuideProgress(this, null));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not only the first, so a new SmsSettingsFragment instance is
        // supplied for settings_container each time the activity comes back to the foreground, for
        // example after the authorisation screen.
        getSupportFragmentManager().a()
            .f(R_2.id.settings_container, new SmsSettingsFragment())
            .c();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, Activities.INSTANCE.getSelectAccountsActivity()));
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
