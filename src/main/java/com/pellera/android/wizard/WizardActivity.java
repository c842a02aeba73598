package com.pellera.android.wizard;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.Tools;

/**
 * First wizard step for a logged-in user: an intro text and a button that moves on to the
 * permission or account step.
 */
public final class WizardActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The welcome layout in its logged-in state: the sign-on box stays hidden.
        setContentView(R.layout.guide_welcome);
        setTitle(R.string.wizard_title);

        TextView infoText = findViewById(R.id.info_text);
        infoText.setText(R.string.wizard_info_text);
        infoText.setVisibility(View.VISIBLE);

        WizardActivity theActivity = this;
        Button nextButton = findViewById(R.id.next_button);
        nextButton.setText(R.string.wizard_button_next);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(v -> Activities.INSTANCE.startNextWizardActivity(theActivity, null));

        ProgressBar progress = findViewById(R.id.guide_progressbar);
        progress.setProgress(Tools.INSTANCE.setGuideProgress(this, null));
    }
}
