/*
 * Shows the call-selection step of the guide only when call log backup is enabled in Preferences;
 * otherwise onCreate moves straight to the next guide step with the notifications-auth action.
 * When the feature is on and call log permission is not granted, the auth guide is started, and
 * the layout is still set up here afterwards. The button continues to the next step, each resume
 * places a new call settings fragment, and up navigation picks the media activity from the stored
 * preferences.
 */
package com.pellera.android.guide;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.d_2;

import com.pellera.android.R_2;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.Permissions;
import com.pellera.android.toolkit.Tools;

import s2.k_2;

public final class SelectCallsActivity extends d_2 {

    private Preferences prefs;

    public final Preferences getPrefs() {
        return this.prefs;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Kept in the field because up navigation passes it to goToRightMediaActivity.
        this.prefs = new Preferences(this);
        Preferences preferences = this.prefs;
        k_2.b(preferences);
        if (preferences.getFeatureCallLogBackupEnabled()) {
            if (!Permissions.INSTANCE.isCallLogPermissionGranted(this)) {
                Activities.INSTANCE.startGuideAuthWithAction(this, "ACTION_GO_TO_CALL_LOG_AUTH");
            }
            setContentView(R_2.layout.guide_select);
            final SelectCallsActivity selectCallsActivity = this;
            ((Button) findViewById(R_2.id.button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    Activities.INSTANCE.startNextGuideActivity(selectCallsActivity, "ACTION_GO_TO_NOTIFICATIONS_AUTH");
                }
            });
            ((ProgressBar) findViewById(R_2.id.guide_progressbar)).setProgress(Tools.INSTANCE.setGuideProgress(this, (String) null));
            return;
        }
        // No layout is set on this path; the guide moves on at once.
        Activities.INSTANCE.startNextGuideActivity(this, "ACTION_GO_TO_NOTIFICATIONS_AUTH");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        k_2.e(menuItem, "item");
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        Activities activities = Activities.INSTANCE;
        Preferences preferences = this.prefs;
        k_2.b(preferences);
        activities.goToRightMediaActivity(this, preferences);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new CallsSettingsFragment is created on every resume and passed with
        // settings_container to the fragment manager.
        getSupportFragmentManager().a().f(R_2.id.settings_container, new CallsSettingsFragment()).c();
    }

    public final void setPrefs(Preferences preferences) {
        this.prefs = preferences;
    }
}
