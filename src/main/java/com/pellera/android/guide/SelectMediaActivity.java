/*
 * Shows the media-selection step of the guide: it starts the media auth guide when media
 * permission is not granted, then sets up the layout either way. The button goes to the next guide
 * activity with no action, up navigation returns to the SMS selection activity and finishes this
 * one, and each resume places a new media settings fragment.
 */
package com.pellera.android.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.d_2;

import com.pellera.android.R_2;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.Permissions;
import com.pellera.android.toolkit.Tools;

import s2.k_2;

public final class SelectMediaActivity extends d_2 {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!Permissions.INSTANCE.isMediaPermissionGranted(this)) {
            Activities.INSTANCE.startGuideAuthWithAction(this, "ACTION_GO_TO_MEDIA_AUTH");
        }
        setContentView(R_2.layout.guide_select);
        Preferences preferences = new Preferences(this);
        // This Preferences instance is used only for convertOldIntLimit and is not kept.
        AppTools.INSTANCE.convertOldIntLimit(preferences);
        final SelectMediaActivity selectMediaActivity = this;
        ((Button) findViewById(R_2.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Activities.INSTANCE.startNextGuideActivity(selectMediaActivity, null);
            }
        });
        ((ProgressBar) findViewById(R_2.id.guide_progressbar)).setProgress(Tools.INSTANCE.setGuideProgress(this, (String) null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        k_2.e(menuItem, "item");
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        startActivity(new Intent(this, Activities.INSTANCE.getSelectSmsActivity()));
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new MediaSettingsFragment is created on every resume and passed with
        // settings_container to the fragment manager.
        getSupportFragmentManager().a().f(R_2.id.settings_container, new MediaSettingsFragment()).c();
    }
}
