/*
 * A wizard step for media selection. It checks the media permission, sets up the media settings
 * fragment, and offers a button that continues the wizard. The Up action leads back to account
 * selection.
 */
package com.pellera.android.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.Permissions;
import com.pellera.android.toolkit.Tools;

public final class SelectMediaActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if no permission for media was granted, show auth activity first
        if (!Permissions.INSTANCE.isMediaPermissionGranted(this)) {
            // The auth activity is only started here. onCreate goes on to inflate this screen
            // anyway, so this activity stays underneath the auth screen.
            Activities.INSTANCE.startGuideAuthWithAction(this, "ACTION_GO_TO_MEDIA_AUTH");
        }

        setContentView(R.layout.guide_select);

        Preferences prefs = new Preferences(this);
        AppTools.INSTANCE.convertOldIntLimit(prefs);

        SelectMediaActivity theActivity = this;
        Button button = findViewById(R.id.button);
        button.setOnClickListener(v -> Activities.INSTANCE.startNextWizardActivity(theActivity, null));

        ProgressBar progress = findViewById(R.id.guide_progressbar);
        // The bar's value is whatever setGuideProgress returns for this activity.
        progress.setProgress(Tools.INSTANCE.setGuideProgress(this, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Up is handled explicitly: it opens the account selection activity and finishes this one,
      // instead of relying on the default back navigation.
      if (item.getItemId() == android.R.id.home) {
        Intent intent = new Intent(this, Activities.INSTANCE.getSelectAccountsActivity());
        startActivity(intent);
        finish();
        return true;
      } else {
        return super.onOptionsItemSelected(item);
      }
     }

    @Override protected void onResume() {
        super.onResume();
        // A new MediaSettingsFragment replaces whatever is in settings_container on every resume.
        // Each return to this screen therefore shows a freshly created fragment rather than the
        // earlier instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new MediaSettingsFragment()).commit();
    }
}
