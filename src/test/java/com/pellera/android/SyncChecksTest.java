/*
 * Robolectric tests that drive the main screen into each check a sync passes before it runs: big
 * deletions, an unconfirmed e-mail, roaming, a free account over its limits and a missing
 * permission. Each test presses a warning's or dialog's buttons and checks whether a SYNC intent
 * or another screen follows. They reuse SyncTest's static helpers: main() builds the screen,
 * menu() and button clicks start a sync, next() and started() pick up what the app started, and
 * runSync() runs the service. The last test sends errors to the resolver and checks the screen or
 * setting each one ends on.
 */
package com.pellera.android;

import static com.pellera.android.SyncTest.backUp;
import static com.pellera.android.SyncTest.dialogText;
import static com.pellera.android.SyncTest.logInAs;
import static com.pellera.android.SyncTest.main;
import static com.pellera.android.SyncTest.menu;
import static com.pellera.android.SyncTest.onServer;
import static com.pellera.android.SyncTest.press;
import static com.pellera.android.SyncTest.runSync;
import static com.pellera.android.SyncTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;

import com.pellera.android.app.PimType;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.StorageException;
import com.pellera.android.app.UnauthorizedException;
import com.pellera.android.app.activity.ConfirmMailBeforeSyncActivity;
import com.pellera.android.app.activity.DeleteWarningActivities;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.app.activity.SettingsActivity;
import com.pellera.android.app.activity.WarningActivity;
import com.pellera.android.app.activity.WelcomeActivity;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.Tools;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The checks before a sync stop it or let it go on as their buttons say; the error resolver. */
public class SyncChecksTest extends AppTest {
    /**
     * Runs before each test so bound screens connect to the sync service only when
     * SyncTest.runService connects them, as in SyncTest.
     */
    @Before
    public void setUpHost() {
        SyncTest.host();
    }

    /**
     * First a restore with nothing on the server is cancelled at its deletion warning. After a
     * backup of five contacts, four are deleted on the phone, and the sync button's
     * device-deletion warning holds the sync until continue is pressed.
     */
    @Test
    public void bigDeletionsWarnAndSyncOnlyOnContinue() throws Exception {
        // Numbers are built from the name's length and first letter, so "Ann Lee" (7 characters,
        // 'A') gets "+4207A", the number the last assertion expects.
        for (String name : List.of("Ann Lee", "Bob Stone", "Cid Moe", "Dan Fox", "Eva Kim"))
            PhoneData.addContact(name, "+420" + name.length() + name.charAt(0), null, null);
        // The returned user name is what onServer() reads the server's contacts for.
        String user = logInAndSetUp();
        ActivityController<MainActivity> main = main();
        // nothing on the server to restore: its warning ends where cancel leads
        menu(main, R.id.oneWaySyncFromServer);
        next(main.get(), WarningActivity.class).findViewById(R.id.button).performClick();
        DeleteWarningActivities.DeleteWarningFromServerActivity fromServer = next(main.get(), DeleteWarningActivities.DeleteWarningFromServerActivity.class);
        // Cancel goes back to MainActivity and the phone still has all five contacts, so nothing
        // was deleted.
        fromServer.findViewById(R.id.deleteWarning_cancel_button).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(5, SyncTest.onPhone().size());

        // backUp returns the MainActivity that runSync built for the SYNC intent, so later clicks
        // go to that screen.
        main = backUp(main);
        // The deletion check needs the server's contact count saved first; waitFor polls until the
        // backup's count of 5 is in Preferences.
        waitFor(() -> new Preferences(app()).getLastContactCount().getCountOnServer() == 5);
        // Keeps only the raw contact with id 1, which the final assertion shows is Ann Lee, so
        // four of the five backed-up contacts are gone.
        app().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + " > 1", null);
        main.get().findViewById(R.id.synchronize_button).performClick();
        DeleteWarningActivities.DeleteWarningDeviceActivity warning = next(main.get(), DeleteWarningActivities.DeleteWarningDeviceActivity.class);
        // Nothing else has been started yet: the warning holds the sync back until one of its
        // buttons is pressed.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        warning.findViewById(R.id.deleteWarning_continue_button).performClick();
        // Null because the warning, not the main screen, is on top, so runSync builds a new
        // MainActivity for the SYNC intent.
        runSync(null);
        assertEquals(List.of("Ann Lee +4207A"), onServer(user));
    }

    /**
     * A one-way backup for a user whose e-mail is unconfirmed stops at the confirm-mail screen.
     * Cancel returns to the main screen; resend mails the user and goes on.
     */
    @Test
    public void unconfirmedEmailAsksBeforeAOneWaySync() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        String user = "unconfirmed" + System.nanoTime();
        server.addUser(user, PASSWORD, user + "@example.com", true);
        // With the e-mail unconfirmed, the check before a one-way sync opens
        // ConfirmMailBeforeSyncActivity instead of the warning.
        server.setEmailConfirmed(user, false);
        logInAs(user);
        ActivityController<MainActivity> main = main();
        menu(main, R.id.oneWaySyncFromClient);
        ConfirmMailBeforeSyncActivity confirm = next(main.get(), ConfirmMailBeforeSyncActivity.class);
        confirm.findViewById(R.id.confirmMail_cancelButton).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        menu(main, R.id.oneWaySyncFromClient);
        confirm = next(main.get(), ConfirmMailBeforeSyncActivity.class);
        confirm.findViewById(R.id.confirmMail_resendButton).performClick();
        // The WarningActivity is started by the confirm screen itself, so next() is given that
        // screen and not the main one.
        next(confirm, WarningActivity.class);
        // One mail in total shows that cancel sent none and resend sent exactly one.
        assertEquals(1, server.mails(user + "@example.com").size());
    }

    @Test
    public void roamingAsksBeforeSyncing() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        logInAndSetUp();
        ActivityController<MainActivity> main = main();
        // A connected mobile network, marked as roaming on the next line and made the active one,
        // is what the sync check reads through ConnectivityManager.
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        roaming.setRoaming(true);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(roaming);
        menu(main, R.id.sync);
        assertTrue(dialogText().startsWith(app().getString(R.string.sync_activeRoaming_title)));
        // Neutral leaves without starting anything; the second round shows positive goes on to the
        // SYNC intent.
        press(R.id.neutral_button);
        assertNull(shadowOf(app()).peekNextStartedActivity());

        menu(main, R.id.sync);
        press(R.id.positive_button);
        // Only the SYNC intent is checked; the service is not run here.
        assertEquals("SYNC", started().getAction());
    }

    @Test
    public void freeAccountOverItsLimitsIsOfferedTheVendorPageInsteadOfASync() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        PhoneData.addContact("Bob Stone", "+420222", null, null);
        PhoneData.addContact("Cid Moe", "+420333", null, null);
        String user = "free" + System.nanoTime();
        server.addUser(user, PASSWORD, user + "@example.com", true);
        // The 2 is the limit that the comment further down counts against: three contacts are over
        // it, two are within it.
        server.setFeatures(user, 2, 100, "phonecall-sync", "check-user-limits-before-upload");
        logInAs(user);
        ActivityController<MainActivity> main = main();
        main.get().findViewById(R.id.synchronize_button).performClick();
        assertTrue(dialogText().startsWith(app().getString(R.string.sync_sms_notPremium_title)));
        // Positive opens a web page with ACTION_VIEW and nothing more; peekNextStartedActivity
        // shows no SYNC intent follows it.
        press(R.id.positive_button);
        Intent vendor = started();
        assertEquals(Intent.ACTION_VIEW, vendor.getAction());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // The account's premium date still does not count as premium, so the dialog did not change
        // the account.
        assertFalse(Info.INSTANCE.isPremiumAccount(new Preferences(app()).getPremiumUntil()));

        // at its limit (2 of 2) the account is within it and syncs
        app().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + " > 2", null);
        // With two contacts left, the same button passes the limit check and reaches the warning
        // screen.
        main.get().findViewById(R.id.synchronize_button).performClick();
        next(main.get(), WarningActivity.class);
    }

    @Test
    public void syncWithAPermissionMissingAsksForItAndGoesOn() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        logInAndSetUp();
        // notifications declined in the wizard
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> main = main();
        main.get().findViewById(R.id.synchronize_button).performClick();
        // The rationale dialog comes before any system request; its message ends with the sync
        // permissions text.
        assertTrue(dialogText().endsWith(app().getString(R.string.permissions_rationale_sync_contacts)));
        press(R.id.positive_button);
        // The request carries the app's own request code and asks only for the permission that was
        // denied.
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Tools.INSTANCE.getREQUEST_CODE_ASK_PERMISSIONS(), request.requestCode);
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // delivers the result by hand; the main screen then goes on to the warning.
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        next(main.get(), WarningActivity.class);
    }

    @Test
    public void errorsEndOnTheirScreens() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        logInAndSetUp();
        ActivityController<MainActivity> main = main();
        // the server out of reach while a warning's continue asks it for its changes
        Intent intent = new Intent(app(), DeleteWarningActivities.DeleteWarningDeviceActivity.class).putExtra("pimType", PimType.contact);
        // A device-deletion warning built on its own, with the contact type, whose continue button
        // asks the server for its changes directly.
        DeleteWarningActivities.DeleteWarningDeviceActivity warning = Robolectric.buildActivity(DeleteWarningActivities.DeleteWarningDeviceActivity.class, intent).setup().get();
        String serverUrl = System.getProperty("pellera.server");
        // Port 1 on the loopback address refuses the connection; the property is restored in
        // finally, so later steps and tests reach the server again.
        System.setProperty("pellera.server", "http://127.0.0.1:1");
        Intent error;
        try {
            warning.findViewById(R.id.deleteWarning_continue_button).performClick();
            error = started();
        } finally {
            System.setProperty("pellera.server", serverUrl);
        }
        // The error intent the warning started is delivered to the main screen, which shows the
        // connection-error dialog.
        main.newIntent(error);
        assertTrue(dialogText().startsWith(app().getString(R.string.error_connection)));
        press(R.id.positive_button);
        // Positive on a connection error opens the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());

        AppTools.INSTANCE.sendErrorToResolver(app(), new StorageException("queryContacts(type:'a', name:'b') returned null cursor"));
        main.newIntent(started());
        assertTrue(dialogText().endsWith(app().getString(R.string.sync_error_storage)));
        press(R.id.positive_button);
        // getNextStartedActivity both checks and consumes, so later started() calls see only newer
        // intents.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // This exception differs from the last one only in its message, so the resolver chooses
        // the SMS storage message by that text. Positive then opens the settings and turns SMS
        // sync off.
        AppTools.INSTANCE.sendErrorToResolver(app(), new StorageException("querySmsWithLimitAndOffset() returned null cursor"));
        main.newIntent(started());
        assertTrue(dialogText().endsWith(app().getString(R.string.sync_error_storage_sms)));
        press(R.id.positive_button);
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(new Preferences(app()).getSmsSyncEnabled());

        // An unauthorized error shows a toast, sends the user to the welcome screen and clears the
        // saved device id.
        AppTools.INSTANCE.sendErrorToResolver(app(), new UnauthorizedException());
        main.newIntent(started());
        assertEquals(app().getString(R.string.sync_error_unauthorized_message), ShadowToast.getTextOfLatestToast());
        assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
        assertNull(new Preferences(app()).getDeviceId().getId());
    }
}
