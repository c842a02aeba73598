/*
 * Lets the user request a password recovery email. The button's click handler reads the typed
 * address and runs SendEmailToPasswordRecovery in the background, passing it the error layout and
 * the launching intent's action. When the screen is opened from the guide, a progress bar shows
 * the guide's progress. Back and the home button both open the welcome screen when no user is
 * logged in, then close this screen.
 */
package com.pellera.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.AppResources;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.SendEmailToPasswordRecovery;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.Tools;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordResetActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // A logged-out user is sent to the welcome screen so that leaving does not end on an empty
        // back stack; a logged-in user simply returns.
        if (!Info.INSTANCE.isLoggedIn(new Preferences(this))) {
            this.startActivity(new Intent(this, Activities.INSTANCE.getWelcomeActivity()));
        }

        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(AppResources.layout.password_reset);
        String action = this.getIntent().getAction();
        EditText emailField = (EditText)this.findViewById(AppResources.id.email);
        LinearLayout errorLayout = (LinearLayout)this.findViewById(AppResources.id.error);
        Button button = (Button)this.findViewById(AppResources.id.button);
        ProgressBar progressBar = (ProgressBar)this.findViewById(AppResources.id.guide_progressbar);
        PasswordResetActivity activity = this;
        button.setOnClickListener(clickedView -> {
            // The address is read when the button is clicked, so it holds the latest text; this
            // handler does no validation before starting the request.
            String emailAddress = emailField.getText().toString();
            Intrinsics.checkNotNull(errorLayout);
            BackgroundTools.INSTANCE.backgroundRun(new SendEmailToPasswordRecovery(activity, emailAddress, errorLayout, action));
        });
        // areEqual accepts a null action, so an intent without an action simply skips the guide
        // progress bar.
        if (Intrinsics.areEqual(action, "ACTION_GO_TO_PASSWORD_RESET_FROM_GUIDE")) {
            progressBar.setProgress(Tools.INSTANCE.setGuideProgress(this, null));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() == android.R.id.home) {
            // This repeats the onBackPressed logic rather than calling it, so changes to one must
            // be mirrored in the other.
            if (!Info.INSTANCE.isLoggedIn(new Preferences(this))) {
                this.startActivity(new Intent(this, Activities.INSTANCE.getWelcomeActivity()));
            }

            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
