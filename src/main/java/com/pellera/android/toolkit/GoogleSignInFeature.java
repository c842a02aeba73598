/*
 * Wraps Google Sign-In for an activity. It builds a client that requests an ID token for the app's
 * web client ID plus the user's email, and reads the last signed-in account to report sign-in
 * state or that account's ID token. The web client ID is read once from string resources in the
 * constructor and used by every client built later.
 */
package com.pellera.android.toolkit;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.pellera.android.R;

import java.util.Objects;

public final class GoogleSignInFeature {
    private final Activity context;
    private final String WEB_CLIENT_ID;

    public GoogleSignInFeature(Activity context) {
        this.context = context;
        String string = context.getResources().getString(R.string.default_web_client_id);
        this.WEB_CLIENT_ID = string;
    }

    public final Activity getContext() {
        return this.context;
    }

    /**
     * Returns null when no account has signed in on this device.
     */
    public final String getSignedUserToken() {
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this.context);
        if (lastSignedInAccount != null) {
            return lastSignedInAccount.getIdToken();
        }
        return null;
    }

    public final GoogleSignInClient initGoogleSignInClient() {
        GoogleSignInOptions build = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(this.WEB_CLIENT_ID).requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(this.context, build);
        return client;
    }

    public final boolean isUserSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this.context) != null;
    }

    /**
     * Each call builds a new client. The returned task is not waited on, so sign-out may still be
     * running when this returns, and any exception is printed rather than rethrown.
     */
    public final void signOut() {
        try {
            GoogleSignInClient iGoogleSignInClient = initGoogleSignInClient();
            Objects.requireNonNull(iGoogleSignInClient.signOut());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
