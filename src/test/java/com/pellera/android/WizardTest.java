/*
 * Robolectric tests of the set-up wizard: one walks from log-in through the account, media, folder
 * and other-device screens to the thank-you screen, then reads the saved choices back from
 * Preferences. The others drive single screens: permission requests in turn, the rules of the
 * account list, skipping the folder steps, and the thank-you screen's first-sync buttons.
 * started(from) polls one activity's shadow for the intent it starts next. choose() sets a
 * preference as a tap would. otherPhone() registers a second device over HTTP through call(), so
 * the wizard has another device's media to offer.
 */
package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.gson.JsonParser;
import com.pellera.android.app.LabelledAccountInfoWithMeta;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.wizard.AuthorizationActivity;
import com.pellera.android.wizard.SelectAccountsActivity;
import com.pellera.android.wizard.SelectMediaActivity;
import com.pellera.android.wizard.SelectMediaFoldersActivity;
import com.pellera.android.wizard.SelectOtherMediaActivity;
import com.pellera.android.wizard.ThankYouActivity;
import com.pellera.android.wizard.WizardActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The set-up wizard from log-in to the main screen, and the rules its steps rest on. */
public class WizardTest extends AppTest {
    /**
     * Runs the whole wizard against a user who already has a second device, then checks every
     * choice that the screens saved.
     */
    @Test
    public void wizardWalksFromLogInToMainWithTheChoicesSaved() throws Exception {
        // One contact in a com.google account and one with no account give the two rows the
        // accounts screen lists, saved as types "com.google" and "null".
        PhoneData.addContact("Ann Lee", "+420111", "ann@example.com", "com.google");
        PhoneData.addContact("Bob Lee", "+420222", null, null);
        // An image under DCIM/Camera gives the folders screen a folder to tick.
        PhoneData.addImage("DCIM/Camera", "a.jpg", new byte[]{1, 2, 3});
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Taking nanoTime modulo 100_000_000 keeps the name to "w" and at most eight digits.
        String user = "w" + System.nanoTime() % 100_000_000;
        server.addUser(user, PASSWORD, user + "@example.com", true);
        // Registers a "Tablet" device with one photo; its group is the one the saved media groups
        // must contain.
        otherPhone(user, "Tablet");

        WizardActivity wizard = next(AccountJobsTest.submitLogIn(user, PASSWORD), WizardActivity.class);
        wizard.findViewById(R.id.next_button).performClick();
        SelectAccountsActivity accounts = next(wizard, SelectAccountsActivity.class);
        // getChildCount counts the rows laid out, one for each of the two accounts.
        assertEquals(2, ((ListView) accounts.findViewById(R.id.groupList)).getChildCount());
        Spinner defaultAccount = accounts.findViewById(R.id.defaultAccount_spinner);
        // Position 1 becomes the default account, and its item is kept to compare with the saved
        // default key.
        defaultAccount.setSelection(1);
        LabelledAccountInfoWithMeta chosen = (LabelledAccountInfoWithMeta) defaultAccount.getItemAtPosition(1);
        accounts.findViewById(R.id.button).performClick();

        SelectMediaActivity media = next(accounts, SelectMediaActivity.class);
        // Turns videos off and sets the data limit to "50", each through the preference's change
        // listener as a user's tap would.
        choose(media, "VideosSyncEnabled", false);
        choose(media, "MediaSyncDataLimitString", "50");
        media.findViewById(R.id.button).performClick();
        SelectMediaFoldersActivity folders = next(media, SelectMediaFoldersActivity.class);
        ((ListView) folders.findViewById(R.id.groupList)).getChildAt(0).performClick();
        folders.findViewById(R.id.button).performClick();
        SelectOtherMediaActivity others = next(folders, SelectOtherMediaActivity.class);
        ListView groups = others.findViewById(R.id.groupList);
        // Ticks the first listed group on the other-devices screen; the saved group list must then
        // contain "Tablet".
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        others.findViewById(R.id.button).performClick();

        ThankYouActivity thanks = next(others, ThankYouActivity.class);
        TextView phoneContacts = thanks.findViewById(R.id.client_contacts);
        // The phone's contact count fills in later, so waitFor polls until the screen shows 2.
        waitFor(() -> "2".equals(phoneContacts.getText().toString()));
        thanks.findViewById(R.id.later_button).performClick();
        // "Later" leaves the wizard for the main screen without a sync.
        assertEquals(Activities.INSTANCE.getMainActivity().getName(), started(thanks).getComponent().getClassName());

        Preferences prefs = new Preferences(app());
        assertTrue(prefs.getCanSyncFlag());
        assertEquals(prefs.getAccountKey(chosen), prefs.getDefaultAccountInfoRaw());
        String saved = prefs.getAccountListString();
        // The saved account list is JSON holding a "type" for each account, with sms and
        // phonecalls entries besides the two contact accounts.
        for (String type : new String[]{"com.google", "null", "sms", "phonecalls"}) {
            assertTrue(saved, saved.contains("\"type\":\"" + type + "\""));
        }
        // Photos stay on as they were never changed, while videos are off as chosen.
        assertTrue(prefs.getPhotosSyncEnabled() && !prefs.getVideosSyncEnabled());
        assertEquals("50", prefs.getMediaSyncDataLimit());
        assertTrue(prefs.getFolderList(prefs.getSelectedMediaFoldersKey()).contains("DCIM/Camera"));
        assertTrue(prefs.getMediaSyncRestoring());
        assertTrue(prefs.getGroupList(prefs.getSavedMediaGroupsListKey()).contains("Tablet"));
    }

    @Test
    public void permissionScreensAskInTurnARefusalKeepsTheScreenABlockOffersSettings() {
        String sms = Manifest.permission.READ_SMS, calls = Manifest.permission.READ_CALL_LOG;
        // With all four permissions denied, the authorization screen asks for them in turn: SMS
        // first, then call log, then contacts.
        shadowOf(app()).denyPermissions(sms, calls, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.next_button).performClick();
        AuthorizationActivity auth = next(wizard, AuthorizationActivity.class);
        assertEquals(auth.getString(R.string.wizard_authorization_sms_title), auth.getTitle());

        auth.findViewById(R.id.button).performClick();
        // The rationale flag is set before the SMS refusal arrives, so it counts as a plain
        // refusal: a toast, and the SMS screen stays.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(sms, true);
        auth.onRequestPermissionsResult(10003, new String[]{sms}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(auth.getString(R.string.wizard_authorization_coreFunction_text), ShadowToast.getTextOfLatestToast());
        assertEquals(auth.getString(R.string.wizard_authorization_sms_title), auth.getTitle());
        auth.findViewById(R.id.button).performClick();
        grantRequested(auth);
        assertEquals(auth.getString(R.string.wizard_authorization_callLog_title), auth.getTitle());

        auth.findViewById(R.id.button).performClick();
        // No rationale flag is set for the call log, so this refusal counts as a block and shows a
        // dialog instead of a toast.
        auth.onRequestPermissionsResult(10005, new String[]{calls}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        auth.findViewById(R.id.button).performClick();
        shadowOf(app()).grantPermissions(calls);
        // Granted on the next try, the screen moves on to the contacts permission.
        auth.onRequestPermissionsResult(10005, new String[]{calls}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(auth.getString(R.string.wizard_authorization_contacts_title), auth.getTitle());
        auth.findViewById(R.id.button).performClick();
        grantRequested(auth);
        next(auth, SelectAccountsActivity.class);
        Preferences prefs = new Preferences(app());
        // Granting SMS and call log reading also ticks their sync options.
        assertTrue(prefs.getSmsSyncChecked() && prefs.getCallLogSyncChecked());
    }

    @Test
    public void noAccountLeftShowsTheDefaultAccountError() throws Exception {
        // One contact with no account gives the list a single row.
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        SelectAccountsActivity accounts = Robolectric.buildActivity(SelectAccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.groupList);
        // Unticking the only account leaves no account to sync into: the error shows and the
        // active button is swapped for the deactivated one.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.defaultAccount_error).getVisibility());
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.button_deactivated).getVisibility());
        assertEquals(View.GONE, accounts.findViewById(R.id.button).getVisibility());
    }

    /** With more accounts than the screen shows at once, every ticked account is saved, the unticked one is not. */
    @Test
    public void everyTickedAccountIsSavedFromAListLongerThanTheScreen() throws Exception {
        // Seven accounts: six Google ones, each with its own e-mail, plus the phone's own one with
        // no account.
        PhoneData.addContact("Pat Moe", "+420100", null, null);
        for (int i = 1; i <= 6; i++) PhoneData.addContact("Ann Lee" + i, "+42011" + i, "ann" + i + "@example.com", "com.google");
        SelectAccountsActivity accounts = Robolectric.buildActivity(SelectAccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.groupList);
        int phone = 0;
        while (!"null".equals(((LabelledAccountInfoWithMeta) list.getItemAtPosition(phone)).getType())) phone++;
        // The phone's row is found by its "null" type, wherever the list put it, and unticked.
        list.performItemClick(list.getChildAt(phone), phone, 0);
        accounts.findViewById(R.id.button).performClick();
        String saved = new Preferences(app()).getAccountListString();
        for (int i = 1; i <= 6; i++) assertTrue(saved, saved.contains("ann" + i + "@example.com"));
        // The unticked phone account is the only one missing from the saved list.
        assertTrue(saved, !saved.contains("\"type\":\"null\""));
    }

    @Test
    public void noMediaChosenSkipsTheFolderSteps() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<SelectMediaActivity> screen = Robolectric.buildActivity(SelectMediaActivity.class).setup();
        SelectMediaActivity media = screen.get();
        choose(media, "PhotosSyncEnabled", false);
        choose(media, "VideosSyncEnabled", false);
        // the screen comes back (e.g. from another app) with the choices kept
        screen.pause().resume();
        media.findViewById(R.id.button).performClick();
        // With photos and videos both off, the media screen goes straight to the thank-you screen,
        // skipping the folder steps.
        assertEquals(ThankYouActivity.class.getName(), started(media).getComponent().getClassName());
    }

    @Test
    public void thankYouStartsTheFirstSyncBackupOrRestore() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        // Logged in but not set up, so the thank-you screen loads its counts for this user.
        logIn();
        ThankYouActivity thanks = Robolectric.buildActivity(ThankYouActivity.class).setup().get();
        View table = thanks.findViewById(R.id.info_table);
        // The buttons are pressed only once the counts table shows.
        waitFor(() -> table.getVisibility() == View.VISIBLE);
        thanks.findViewById(R.id.sync_container).findViewById(R.id.button).performClick();
        // The sync button starts a slow two-way sync, the backup button a one-way sync from the
        // phone.
        assertEquals(SyncWay.twoWaySlow, started(thanks).getSerializableExtra("syncWay"));
        thanks.findViewById(R.id.backup_container).findViewById(R.id.button).performClick();
        assertEquals(SyncWay.fromClient, started(thanks).getSerializableExtra("syncWay"));
        // A fresh thank-you screen is built before the restore button is pressed.
        thanks = Robolectric.buildActivity(ThankYouActivity.class).setup().get();
        thanks.findViewById(R.id.restore_container).findViewById(R.id.button).performClick();
        Intent warning = started(thanks);
        // Restore goes through the from-server deletion warning, which is given a contact count of
        // 0.
        assertEquals(Activities.INSTANCE.getDeleteWarningFromServerActivity().getName(), warning.getComponent().getClassName());
        assertEquals(0, warning.getIntExtra("contactCount", -1));
    }

    /** The intent of the next activity the given one starts (not started here). */
    static Intent started(Activity from) {
        // A one-element array lets the lambda hand back the intent, as a lambda cannot assign a
        // local variable.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A preference of the activity's preference screen set as its switch or list would set it. */
    static void choose(FragmentActivity activity, String key, Object value) {
        // The screen's preferences live in the fragment in settings_container.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        Preference preference = screen.findPreference(key);
        // The value is applied only if the change listener accepts it, as with a real tap.
        if (preference.callChangeListener(value)) {
            // Switches take a Boolean; any other preference is cast to ListPreference with a
            // String, so another type fails with a ClassCastException.
            if (preference instanceof TwoStatePreference) {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            } else {
                ((ListPreference) preference).setValue((String) value);
            }
        }
    }

    /**
     * Another phone of the user, registered on the server with a photo backed up from it, as its own app would
     * do it; returns the device's "user:password".
     */
    static String otherPhone(String user, String name) throws Exception {
        // Logs the user in with a JSON body and reads the server's user id from user.id.ident.
        String userId = JsonParser.parseString(call("POST", "/ws/rest/users/login", null, Map.of(),
                "{\"user\":{\"username\":\"" + user + "\",\"password\":\"" + PASSWORD + "\"}}"))
                .getAsJsonObject().getAsJsonObject("user").getAsJsonObject("id").get("ident").getAsString();
        // The device's uuid and username are both "user-name", with the password "pw".
        String device = user + "-" + name;
        // Registers the new device under the user's own credentials.
        call("POST", "/ws/rest/user/" + userId + "/newDevice", user + ":" + PASSWORD, Map.of(),
                "{\"device\":{\"uuid\":\"" + device + "\",\"name\":\"" + name + "\",\"username\":\"" + device
                        + "\",\"password\":\"pw\"}}");
        // Uploads one chunk, marked as the final one, as the JPEG "p1.jpg" under the device's own
        // credentials.
        call("PUT", "/media/device-basic/bigfile/p1", device + ":pw",
                Map.of("PC-Final-Chunk", "1", "PC-Content-Type", "image/jpeg", "PC-Display-Name", "p1.jpg"), "photo");
        return device + ":pw";
    }

    /** One request to the server stand-in; returns the answer's body. */
    static String call(String method, String path, String basic, Map<String, String> headers, String body) throws Exception {
        // The path is appended to the server's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (basic != null) {
            // Basic authentication: "user:password" encoded as UTF-8 bytes, then Base64.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
        }
        headers.forEach(c::setRequestProperty);
        // A body is sent only when given; setDoOutput is needed before getOutputStream.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or more fails the test, naming the method, path and code.
        if (c.getResponseCode() >= 300) {
            throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
        }
        // A 204 answer has no body, so an empty string is returned instead of reading the stream.
        return c.getResponseCode() == 204 ? "" : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
