/*
 * Shows a welcome screen that chooses, each time the activity resumes, between leaving for the
 * main activity and showing a guide screen. If the preferences allow sync, it starts the main
 * activity and finishes. Otherwise a logged-in user gets a Continue button, and a logged-out user
 * gets styled login and register links plus an optional Google sign-in button. Google sign-in and
 * Wi-Fi settings results return through onActivityResult, which either submits the signed-in
 * account in the background or reruns the same screen choice. The prefs field is created in
 * onCreate and read by the screen methods, which run from onResume after it.
 */
package com.pellera.android.guide;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.pellera.android.R;
import com.pellera.android.app.Fcm;
import com.pellera.android.app.GoogleSignInSubmit;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.Dialogs;
import com.pellera.android.toolkit.GoogleSignInFeature;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.NetTools;
import com.pellera.android.toolkit.Tools;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/*Welcome activity for starting the app*/
public final class WelcomeActivity extends AppCompatActivity {

	/**
	 * Created in onCreate, read when choosing the screen and the Google button, and replaceable
	 * through setPrefs.
	 */
	private Preferences prefs;

	/**
	 * getResult with ApiException.class rethrows a failed task's error as ApiException, so success
	 * takes the try path and any failure lands in the catch.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			BackgroundTools.INSTANCE.backgroundRun(new GoogleSignInSubmit(this, account));
			Log.i(Tools.INSTANCE.getLOG_TAG(), "signInResult: Signed in successfully!");
		} catch (ApiException e) {
			Log.e(Tools.INSTANCE.getLOG_TAG(), "signInResult: failed code = " + e.getStatusCode());
			// Only status code 7 opens the connection error dialog; every other failure code is
			// just logged.
			if (e.getStatusCode() == 7) Dialogs.INSTANCE.showConnectionErrorDialog(this);
		}
	}

	/**
	 * The Google box is made visible only when both the preference flag and the GMS check are
	 * true; otherwise this method leaves its visibility untouched.
	 */
	private void setGoogleSignInButton() {
		boolean gmsAvailable = Info.INSTANCE.isGmsIncluded(this);
		if (prefs.getGoogleOAuthEnabled() && gmsAvailable) {
			// Keeps a reference to the activity so the click lambda can start the sign-in intent
			// for a result.
			WelcomeActivity activity = this;
			GoogleSignInClient googleSignInClient = (new GoogleSignInFeature(this)).initGoogleSignInClient();
			findViewById(R.id.google_sign_in_box).setVisibility(View.VISIBLE);
			((SignInButton) findViewById(R.id.login_by_google)).setOnClickListener((v) -> {
				Intent signInIntent = googleSignInClient.getSignInIntent();
				// The same request code is matched in onActivityResult, which routes the returned
				// intent to handleSignInResult.
				activity.startActivityForResult(signInIntent, Tools.INSTANCE.getGOOGLE_SIGN_IN_REQUEST_CODE());
       		});
		}
	}
	
	/*Open the main activity if sync is allowed, otherwise show the guide screen.*/
	private void showContentOrContinue() {
		// Example: canSync false and logged in gives the continue screen, canSync false and logged
		// out gives the initial screen, and canSync true leaves for the main activity whatever the
		// login state.
		boolean canSync = prefs.getCanSyncFlag();
		boolean userIsLogged = Info.INSTANCE.isLoggedIn(prefs);
		if (!canSync) {
			if (userIsLogged) {
				showContinueScreen();
			} else {
				// In both non-sync branches the guide progress bar is updated afterwards from
				// Tools.setGuideProgress.
				showInitialScreen();
			}
			((ProgressBar) findViewById(R.id.guide_progressbar)).setProgress(Tools.INSTANCE.setGuideProgress(this, null));
		} else {
			// This activity is finished here, so Back from the main activity leaves the app.
			startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
			finish();
		}
	}

	private void showContinueScreen() {
		WelcomeActivity activity = this;
		// Hides the sign-on box and shows Next, so this screen never shows login or register
		// links.
		findViewById(R.id.sign_on_box).setVisibility(View.GONE);
		findViewById(R.id.next_button).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.next_button)).setOnClickListener((v) -> {
			NetTools.INSTANCE.getBasicServerInfoWithProgress(activity);
		});
	}

	private void showInitialScreen() {
		findViewById(R.id.sign_on_box).setVisibility(View.VISIBLE);
		// The same intro text prefixes both the login and the register text, each in its own
		// builder so the spans do not mix.
		String introText = getString(R.string.guide_welcome_login_button_text_please);
		SpannableStringBuilder loginBuilder = new SpannableStringBuilder(introText);
		
		/*Login button text*/
		String loginButtonText = getString(R.string.guide_welcome_login_button_text);
		SpannableString loginButtonSpannable = new SpannableString(loginButtonText);
		loginButtonSpannable.setSpan(new UnderlineSpan(), 0, loginButtonText.length(), 0);
		// The underlined copy gets a red foreground span over its full length, so the appended
		// button text is both underlined and red.
		SpannableString loginButtonColored = new SpannableString(loginButtonSpannable);
		loginButtonColored.setSpan(new ForegroundColorSpan(Color.RED), 0, loginButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		loginBuilder.append(loginButtonColored);
		
		WelcomeActivity activity = this;
		TextView loginButton = (TextView) findViewById(R.id.login_button);
		loginButton.setText(loginBuilder, BufferType.SPANNABLE);
		loginButton.setOnClickListener((v) -> {
			activity.startActivity(new Intent(activity, Activities.INSTANCE.getLoginActivity()));
		});

		/*Register button text*/
		SpannableStringBuilder registerBuilder = new SpannableStringBuilder(introText);
		String registerButtonText = getString(R.string.guide_welcome_register_button_text);
		SpannableString registerButtonSpannable = new SpannableString(registerButtonText);
		registerButtonSpannable.setSpan(new UnderlineSpan(), 0, registerButtonText.length(), 0);
		SpannableString registerButtonColored = new SpannableString(registerButtonSpannable);
		registerButtonColored.setSpan(
			new ForegroundColorSpan(Color.RED),
			0,
			registerButtonText.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		registerBuilder.append(registerButtonColored);
		
		TextView registerButton = (TextView) findViewById(R.id.register_button);
		registerButton.setText(registerBuilder, BufferType.SPANNABLE);
		// Register is made visible here explicitly, while the login text relies on the sign-on box
		// being shown.
		registerButton.setVisibility(View.VISIBLE);
		registerButton.setOnClickListener((v) -> {
			activity.startActivity(new Intent(activity, Activities.INSTANCE.getRegisterActivity()));
		});
		
		/*Continue button is hidden on the initial screen*/
		((Button) findViewById(R.id.next_button)).setVisibility(View.GONE);

		/*Login by Google button*/
		setGoogleSignInButton();
	}


	public final Preferences getPrefs() {
		return this.prefs;
	}

    /**
     * Handles two request codes; results for any other code only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /*Handle responses*/
        if (requestCode == Tools.INSTANCE.getGOOGLE_SIGN_IN_REQUEST_CODE()) {
			//Google sign in handling.
			if (resultCode == RESULT_OK) {
				// Extracts the account task from the returned intent; success or ApiException is
				// sorted out in handleSignInResult.
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				// Non-OK result codes, including a cancelled sign-in, take the else branch and
				// only show a long toast.
				handleSignInResult(task);
			} else {
				//Show toast on failed login
				Toast.makeText(this, getString(R.string.login_submit_error_google), Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == Tools.INSTANCE.getGO_TO_WIFI_SETTINGS()) {
			/*Back from Wi-Fi settings, refresh the content*/
			showContentOrContinue();
        }
    }

	/*Create content of activity*/
	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.guide_welcome);
		prefs = new Preferences(this);
		// Runs once per creation, after prefs exists because it is passed in.
		Fcm.INSTANCE.obtainFirebaseTokenAndId(prefs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button acts like Back; other items go to the default handling.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else return super.onOptionsItemSelected(item);
	}

	/*Actualize content on showing the activity*/
	@Override
	protected void onResume() {
		super.onResume();
		// Because the choice runs on every resume, coming back from the login, register or other
		// screens re-reads the sync and login flags and may finish this activity.
		showContentOrContinue();
	}

	/**
	 * A replaced instance is used from the next screen choice onward, for example on the following
	 * onResume.
	 */
	public final void setPrefs(Preferences preferences) {
		this.prefs = preferences;
	}
}
