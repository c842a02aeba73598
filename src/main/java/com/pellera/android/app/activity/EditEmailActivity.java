/*
 * Builds the change-of-e-mail form and hands each tap of the submit button to SendEditedEmail
 * through BackgroundTools.backgroundRun. The click reads the e-mail, the password and the Google
 * token at that moment, so whatever the fields hold at each tap is what gets sent. Both error
 * views go along, so SendEditedEmail can show its outcome under the matching field.
 */
package com.pellera.android.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.SendEditedEmail;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.GoogleSignInFeature;

/**
 * Changes the account's e-mail. The current password confirms the change; a user signed in with
 * Google sends the Google token instead.
 */
public final class EditEmailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_email);
        setTitle(R.string.editEmail_title);

        EditText emailEdit = findViewById(R.id.email_edit);
        EditText passwordEdit = findViewById(R.id.password_edit);
        TextView emailError = findViewById(R.id.email_error);
        TextView passwordError = findViewById(R.id.password_error);
        Button submit = findViewById(R.id.submit_button);
        EditEmailActivity activity = this;
        submit.setOnClickListener(v -> {
            // SendEditedEmail hides only the e-mail error before it runs.
            passwordError.setVisibility(View.GONE);
            // The token is fetched on every tap rather than once in onCreate, so a sign-in made
            // after the screen opened is still picked up.
            String token = new GoogleSignInFeature(activity).getSignedUserToken();
            // The password text is passed even for a Google user; SendEditedEmail gets both it and
            // the token.
            BackgroundTools.INSTANCE.backgroundRun(new SendEditedEmail(activity,
                    emailEdit.getText().toString(), passwordEdit.getText().toString(),
                    emailError, passwordError, token));
        });
    }
}
