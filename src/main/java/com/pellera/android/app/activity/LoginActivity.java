/*
 * Login step of the guide, with a username and password form, a forgot-password link, a QR login
 * entry and the guide progress bar. Pressing submit first clears any visible field errors. It then
 * hands the content view and the field-to-error-view map to a LoginSubmit task run through
 * BackgroundTools. The back button and the Up action both return to the welcome screen and finish
 * this one. Each time the screen resumes, the username field is refilled, from the intent action
 * when one is set and otherwise from the stored user credentials.
 */
package com.pellera.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.LoginSubmit;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.SecuredId;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.Tools;
import com.pellera.android.toolkit.UITools;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

/**
 * Activity that displays the login form in the guide
 */
public final class LoginActivity extends AppCompatActivity {
   
    /**
     * Keys are form field names and values are the ids of their error TextViews; the same map
     * drives clearing errors and is passed to LoginSubmit.
     */
    private final Map<String, Integer> errorTextViewIdsMap = MapsKt.mapOf(new Pair<>("username", R.id.username_error), new Pair<>("password", R.id.password_error));

    @Override
    public void onBackPressed() {
        // Finishing right after starting the welcome screen keeps this screen off the back stack,
        // matching what the Up action does.
        this.startActivity(new Intent(this, Activities.INSTANCE.getWelcomeActivity()));
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.guide_login);
        View contentView = this.findViewById(android.R.id.content);
        ((Button)this.findViewById(R.id.submit_button)).setOnClickListener(clickedView -> {
            // Clearing first means messages from an earlier failed attempt do not stay on screen
            // while the new submission runs in the background.
            UITools.INSTANCE.hideErrorMessages(contentView, this.errorTextViewIdsMap.values());
           BackgroundTools.INSTANCE.backgroundRun(new LoginSubmit(this, contentView, this.errorTextViewIdsMap));
        });
        SpannableStringBuilder forgotPasswordText = new SpannableStringBuilder(this.getString(R.string.welcome_forgotPassword_text));
        SpannableString underlinedText = new SpannableString(this.getString(R.string.welcome_forgotPassword_redText));
        // The underline spans the whole second string only, so the lead-in text appended to the
        // builder stays unstyled.
        underlinedText.setSpan(new UnderlineSpan(), 0, underlinedText.length(), 0);
        // The copy keeps the underline span, and the colour span is then laid over the same full
        // range.
        SpannableString redText = new SpannableString(underlinedText);
        redText.setSpan(new ForegroundColorSpan(-65536), 0, underlinedText.length(), 33);
        forgotPasswordText.append(redText);
        TextView forgotPasswordButton = (TextView)this.findViewById(R.id.forgotPassword_button);
        // The SPANNABLE buffer type keeps the attached spans, so the styled tail renders as built.
        forgotPasswordButton.setText(forgotPasswordText, TextView.BufferType.SPANNABLE);
        forgotPasswordButton.setOnClickListener(clickedView -> {
            Intent intent = new Intent(this, Activities.INSTANCE.getPasswordResetActivity());
            // The action marks the password reset screen as opened from the guide.
            intent.setAction("ACTION_GO_TO_PASSWORD_RESET_FROM_GUIDE");
            this.startActivity(intent);
        });
        TextView loginQrButton = (TextView)this.findViewById(R.id.login_qr_button);
        // The QR login entry is shown every time this screen is created.
        loginQrButton.setVisibility(View.VISIBLE);
        loginQrButton.setOnClickListener(clickedView -> {
            Activities.INSTANCE.startScanQrCodeActivity(this, "GET_QR_CODE_FOR_LOGIN");
        });
        ProgressBar progressBar = (ProgressBar)this.findViewById(R.id.guide_progressbar);
        progressBar.setProgress(Tools.INSTANCE.setGuideProgress(this, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.startActivity(new Intent(this, Activities.INSTANCE.getWelcomeActivity()));
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SecuredId userId = (new Preferences(this)).getUserId();
        // This runs on every resume, so any text the user typed is replaced when they come back to
        // this screen.
        TextView usernameEdit = (EditText)this.findViewById(R.id.username_edit);
        // A non-null intent action becomes the username text; only when there is no action do the
        // stored credentials supply it.
        String username = this.getIntent().getAction() != null ? this.getIntent().getAction() : userId.getCredentials().getUsername();
        usernameEdit.setText(username);
    }

}
