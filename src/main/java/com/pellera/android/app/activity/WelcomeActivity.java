/*
 * Welcome screen that sends a user who can already sync straight to the main activity and
 * otherwise offers login, registration and, when enabled, Google sign-in. onCreate sets the
 * layout, builds the shared Preferences held in prefs and asks Fcm for the Firebase token and id.
 * Every onResume, and every return from Wi-Fi settings, re-runs the can-sync check. The Google
 * sign-in result arrives in onActivityResult and is passed to handleSignInResult. prefs must exist
 * before any of these callbacks, so onCreate has to run first.
 */
package com.pellera.android.app.activity;

import com.google.android.gms.common.api.ApiException;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.pellera.android.R;
import com.pellera.android.app.Fcm;
import com.pellera.android.app.GoogleSignInSubmit;
import com.pellera.android.app.Preferences;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.Dialogs;
import com.pellera.android.toolkit.GoogleSignInFeature;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.Tools;

import com.google.android.gms.tasks.Task;

import java.util.Objects;

/**
 * Welcome screen offering login, registration and Google sign-in.
 */
public final class WelcomeActivity extends AppCompatActivity {

    private Preferences prefs;

    public Preferences getPrefs() {
        return prefs;
    }

    public void setPrefs(Preferences prefs) {
        this.prefs = prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_welcome);

        // Created here because onResume, which always follows onCreate, reads prefs through
        // showContentOrContinue.
        prefs = new Preferences(this);

        Fcm.INSTANCE.obtainFirebaseTokenAndId(prefs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume means that coming back from the login or register screens
        // re-checks the flag and can leave this screen.
        showContentOrContinue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google sign-in and Wi-Fi settings request codes are handled; any other code
        // gets only the superclass handling.
        if (requestCode == Tools.INSTANCE.getGOOGLE_SIGN_IN_REQUEST_CODE()) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else {
                // Any result other than RESULT_OK, such as a cancelled picker, ends in this toast
                // without retrying.
                Toast.makeText(this, getString(R.string.login_submit_error_google), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == Tools.INSTANCE.getGO_TO_WIFI_SETTINGS()) {
            // Coming back from Wi-Fi settings repeats the same decision as onResume.
            showContentOrContinue();
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed. A null account makes
            // requireNonNull on the next line throw NullPointerException, which this catch does
            // not handle.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            BackgroundTools.INSTANCE.backgroundRun(new GoogleSignInSubmit(this, Objects.requireNonNull(account)));
            Log.i(Tools.INSTANCE.getLOG_TAG(), "signInResult: Signed in successfully!");
        } catch (ApiException e) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "signInResult: failed code = " + e.getStatusCode());
            // Only a network error opens a dialog; every other status code is just logged.
            if (e.getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
                Dialogs.INSTANCE.showConnectionErrorDialog(this);
            }
        }
    }

    /**
     * A false can-sync flag shows the login and register choices; a true one opens the main
     * activity and finishes this one, so Back from the main activity leaves the app.
     */
    private void showContentOrContinue() {
        boolean canSyncAlready = prefs.getCanSyncFlag();
        Info.INSTANCE.isLoggedIn(prefs);
        if (!canSyncAlready) {
            showInitialScreen();
        } else {
            startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
            finish();
        }
    }

    private void showInitialScreen() {
        findViewById(R.id.sign_on_box).setVisibility(View.VISIBLE);

        // Both links are built the same way, as this prefix followed by a label that is underlined
        // and coloured red.
        String your = getString(R.string.welcome_login_button_text_please);

        SpannableStringBuilder builder = new SpannableStringBuilder(your);
        String login = getString(R.string.welcome_login_button_text);
        SpannableString spanString = new SpannableString(login);
        spanString.setSpan(new UnderlineSpan(), 0, login.length(), 0);
        // Copying the underlined string carries its span over, so the copy ends up with both the
        // underline and the colour span over the whole label.
        SpannableString strWithColor = new SpannableString(spanString);
        strWithColor.setSpan(
                new ForegroundColorSpan(Color.RED), 0, login.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(strWithColor);
        TextView loginButton = findViewById(R.id.login_button);
        loginButton.setText(builder, TextView.BufferType.SPANNABLE);
        loginButton.setOnClickListener(v ->
            startActivity(new Intent(WelcomeActivity.this, Activities.INSTANCE.getLoginActivity())));

        // A fresh builder is needed; appending to the old one would put the register label after
        // the login text.
        builder = new SpannableStringBuilder(your);
        String register = getString(R.string.welcome_register_button_text);
        spanString = new SpannableString(register);
        spanString.setSpan(new UnderlineSpan(), 0, register.length(), 0);
        strWithColor = new SpannableString(spanString);
        strWithColor.setSpan(
                new ForegroundColorSpan(Color.RED), 0, register.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(strWithColor);
        TextView registerButton = findViewById(R.id.register_button);
        registerButton.setText(builder, TextView.BufferType.SPANNABLE);
        registerButton.setVisibility(View.VISIBLE);
        registerButton.setOnClickListener(v ->
            startActivity(new Intent(WelcomeActivity.this, Activities.INSTANCE.getRegisterActivity())));

        // In the sign-on state the info text and next button are hidden, leaving only the login
        // and register choices.
        findViewById(R.id.info_text).setVisibility(View.GONE);
        findViewById(R.id.next_button).setVisibility(View.GONE);

        setGoogleSignInButton();
    }

    private void setGoogleSignInButton() {
        boolean isGmsIncluded = Info.INSTANCE.isGmsIncluded(this);
        // The Google box is shown only when both the OAuth preference and the GMS check are true;
        // otherwise its visibility is left as it is.
        if (prefs.getGoogleOAuthEnabled() && isGmsIncluded) {
            // The client is built once per showInitialScreen call and captured by the click
            // listener below.
            GoogleSignInClient client = new GoogleSignInFeature(this).initGoogleSignInClient();
            findViewById(R.id.google_sign_in_box).setVisibility(View.VISIBLE);
            ((SignInButton) findViewById(R.id.login_by_google)).setOnClickListener(view -> {
                Intent signInIntent = client.getSignInIntent();
                // The result comes back to onActivityResult under this same request code, which is
                // how it is matched there.
                startActivityForResult(signInIntent, Tools.INSTANCE.getGOOGLE_SIGN_IN_REQUEST_CODE());
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is treated the same as the Back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
