/*
 * Starts the app from StartActivity and checks where it routes: Welcome when logged out, Welcome
 * again after an offline start is retried, the wizard after login without set-up, and Main once
 * set-up is done. The first test also checks what the App class sets up at start: crash reporting,
 * three notification channels and the values read from Firebase and the server's config.
 * startAgain first drains the activities already queued on the application, so that next sees only
 * what the fresh StartActivity starts.
 */
package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.pellera.android.app.Preferences;
import com.pellera.android.app.Sync;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.app.activity.StartActivity;
import com.pellera.android.app.activity.WelcomeActivity;
import com.pellera.android.wizard.WizardActivity;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The app starts from its launcher and routes to its first screen. */
public class StartTest extends AppTest {
    @Test
    public void loggedOutStartLandsOnWelcome() {
        // App's own start: crash reports set up in attachBaseContext, the three channels in onCreate
        assertTrue(app() instanceof App);
        // Crash reporting is initialised before any activity is built.
        assertTrue(ACRA.INSTANCE.isInitialised());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Exactly three channels exist, and the "Sync" one is named from
        // notification_channel_sync.
        assertEquals(3, notifications.getNotificationChannels().size());
        assertEquals(app().getString(R.string.notification_channel_sync), notifications.getNotificationChannel("Sync").getName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        next(start, WelcomeActivity.class);
        Preferences prefs = new Preferences(app());
        // The installation id and the token prefix both come from FirebaseStandIn.INSTALLATION_ID.
        assertEquals(FirebaseStandIn.INSTALLATION_ID, prefs.getFirebaseInstallationId());
        assertTrue(prefs.getFirebaseToken().startsWith(FirebaseStandIn.INSTALLATION_ID));
        assertTrue(prefs.getGoogleOAuthEnabled()); // the server's /config was read
        // StartActivity finishes itself once it has routed.
        assertTrue(start.isFinishing());
    }

    @Test
    public void offlineStartShowsConnectionErrorAndRetriesFromWifiSettings() {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the offline part.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, StartActivity shows the connection error dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.error_connection), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The positive button opens the Wi-Fi settings screen.
        dialog.findViewById(R.id.positive_button).performClick();
        Intent wifi = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A cancelled return from the settings screen, with the network back, still routes on to
        // Welcome.
        shadowOf(start).receiveResult(wifi, Activity.RESULT_CANCELED, null);
        next(start, WelcomeActivity.class);
    }

    @Test
    public void loggedInStartLandsInWizardWhileSetUpIsUnfinished() {
        // Logged in but not set up, so the wizard is the destination.
        logIn();
        next(startAgain(), WizardActivity.class);
    }

    @Test
    public void setUpStartLandsOnMain() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null); // the wizard offers the phone's contact accounts
        logInAndSetUp();
        next(startAgain(), MainActivity.class);
    }

    /** The app started again from its launcher; what the earlier screens started is left aside. */
    private static StartActivity startAgain() {
        // Drains every queued started intent so that next checks only what the new StartActivity
        // starts.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // dropped
        }
        // no sync runs, so Main's bind to the sync service connects nothing, as on a phone
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), Sync.SyncService.class));
        // The fresh StartActivity is built only after the drain and the unbindable declaration.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }
}
