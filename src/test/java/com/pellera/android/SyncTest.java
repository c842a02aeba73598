package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.navigation.NavigationView;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.Sync;
import com.pellera.android.app.activity.LoginActivity;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.app.activity.WarningActivity;
import com.pellera.android.wizard.SelectAccountsActivity;
import com.pellera.android.wizard.ThankYouActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** J24-J26, J32, J52-J54: syncs started from the main screen, run by the sync service against the server stand-in. */
public class SyncTest extends AppTest {
    static final ComponentName SERVICE = new ComponentName("com.pellera.android", Sync.SyncService.class.getName());
    // what the main screen showed while the last sync ran
    static final List<String> progress = new ArrayList<>();

    @Before
    public void setUpHost() {
        host();
    }

    static void host() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app());
        // bound with flags 0, the sync service connects only while it runs, as on a phone
        shadowOf(app()).declareComponentUnbindable(SERVICE);
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        // as the wizard's last permission screen leaves it
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void twoWaySyncCarriesChangesBothWays() throws Exception {
        PhoneData.addContact("Bob Stone", "+420222", null, null);
        String user = logInAndSetUp();
        newPhone(backUp(main()));
        long ann = PhoneData.addContact("Ann Lee", "+420111", null, null);
        logInAs(user);
        ActivityController<MainActivity> main = main();
        menu(main, R.id.sync);
        runSync(main);
        assertEquals(List.of("Ann Lee", "Bob Stone"), names());
        assertEquals(2, server.contacts(user).size());

        ContentValues phone = new ContentValues();
        phone.put(Phone.NUMBER, "+420999");
        app().getContentResolver().update(Data.CONTENT_URI, phone, Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(ann), Phone.CONTENT_ITEM_TYPE});
        app().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + " != ?", new String[]{String.valueOf(ann)});
        PhoneData.addContact("Cid Moe", "+420333", null, null);
        main.get().findViewById(R.id.synchronize_button).performClick();
        runSync(main);
        assertEquals(List.of("Ann Lee +420999", "Cid Moe +420333"), onServer(user));

        main.get().findViewById(R.id.synchronize_button).performClick();
        runSync(main);
        assertEquals(List.of("Ann Lee +420999", "Cid Moe +420333"), onServer(user));
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.sync_success_message_noChanges)));
    }

    @Test
    public void backupSendsContactsSmsAndCalls() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        PhoneData.addSms("inbox", "+420111", "hi", 1_700_000_000_000L);
        PhoneData.addSms("sent", "+420111", "hello", 1_700_000_100_000L);
        PhoneData.addCall("+420111", CallLog.Calls.INCOMING_TYPE, 1_700_000_200_000L, 42);
        String user = logInAndSetUp();
        backUp(main());
        assertEquals(List.of("Ann Lee +420111"), onServer(user));
        assertEquals(2, server.smsCount(user));
        assertEquals(1, server.callCount(user));
    }

    @Test
    public void callLogStaysOnThePhoneWithoutThePhonecallFeature() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        PhoneData.addCall("+420111", CallLog.Calls.OUTGOING_TYPE, 1_700_000_200_000L, 42);
        String user = "nocalls" + System.nanoTime();
        server.addUser(user, PASSWORD, user + "@example.com", true);
        server.setFeatures(user, -1, -1);
        logInAs(user);
        backUp(main());
        assertEquals(List.of("Ann Lee +420111"), onServer(user));
        assertEquals(0, server.callCount(user));
    }

    @Test
    public void restoreOnASecondPhoneReplacesItsContacts() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        PhoneData.addContact("Bob Stone", "+420222", null, null);
        String user = logInAndSetUp();
        newPhone(backUp(main()));
        PhoneData.addContact("Old Local", "+420555", null, null);
        logInAs(user);
        ActivityController<MainActivity> main = main();
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documents.mkdirs();
        menu(main, R.id.oneWaySyncFromServer);
        next(main.get(), WarningActivity.class).findViewById(R.id.button).performClick();
        runSync(null);
        assertEquals(List.of("Ann Lee", "Bob Stone"), names());
        File[] backups = documents.listFiles((dir, name) -> name.startsWith("Contacts_Backup_") && name.endsWith(".vcf"));
        assertEquals(1, backups.length);
        assertTrue(Files.readString(backups[0].toPath()).contains("FN:Old Local"));
        assertEquals(2, server.contacts(user).size());
    }

    @Test
    public void progressAndResultAreShown() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        logInAndSetUp();
        ActivityController<MainActivity> main = backUp(main());
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.matches(".+: \\d+%")));
        assertEquals(View.GONE, main.get().findViewById(R.id.progress_view).getVisibility());
        assertTrue(dialogText().startsWith(app().getString(R.string.sync_success_title)));

        // a result that comes while the main screen is away stays as a notification, which shows it
        ShadowDialog.reset();
        main.get().findViewById(R.id.synchronize_button).performClick();
        Intent sync = started();
        main.pause().newIntent(sync);
        runService();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(123456));
        Intent shown = shadowOf(shadowOf(notifications).getNotification(654321).contentIntent).getSavedIntent();
        main.resume().newIntent(shown);
        assertTrue(dialogText().startsWith(app().getString(R.string.sync_success_title)));
    }

    @Test
    public void accountGoneFromThePhoneLeavesTheListAfterASync() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        PhoneData.addContact("Wes Work", "+420444", "wes@work.example", "com.example.work");
        logInAndSetUp();
        assertTrue(new Preferences(app()).getAccountListString().contains("wes@work.example"));
        ActivityController<MainActivity> main = main();
        app().getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                RawContacts.ACCOUNT_NAME + " = ?", new String[]{"wes@work.example"});
        backUp(main);
        waitFor(() -> !new Preferences(app()).getAccountListString().contains("wes@work.example"));
    }

    // ---- helpers the sync tests share

    /** The main screen as the app opens it after set-up, its overview loaded. */
    static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> new Preferences(app()).getLastContactCount().getCountOnDevice() >= 0);
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        return main;
    }

    /** The first sync the main screen's button offers: the one-way backup, through its warning screen. */
    static ActivityController<MainActivity> backUp(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.synchronize_button).performClick();
        WarningActivity warning = next(main.get(), WarningActivity.class);
        // with nothing on the server the backup starts at once, else by the screen's button
        if (shadowOf(app()).peekNextStartedActivity() == null) warning.findViewById(R.id.button).performClick();
        return runSync(null);
    }

    static void menu(ActivityController<MainActivity> main, int item) {
        main.get().onNavigationItemSelected(((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /** The intent of the next screen the app starts. */
    static Intent started() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Delivers the SYNC intent the app starts to the main screen (the one on top, as it is single-top, or a new one
     * when another screen was on top), and runs the service it starts to its end.
     */
    static ActivityController<MainActivity> runSync(ActivityController<MainActivity> top) {
        Intent sync = started();
        assertEquals("SYNC", sync.getAction());
        ActivityController<MainActivity> main = top != null ? top.newIntent(sync) : Robolectric.buildActivity(MainActivity.class, sync).setup();
        runService();
        return main;
    }

    /** Runs the sync service the app started, bound to the main screen as the system binds it, to its end. */
    static void runService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<Sync.SyncService> service = Robolectric.buildService(Sync.SyncService.class, intent).create();
        IBinder binder = service.get().onBind(intent);
        for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections())
            if (!shadowOf(app()).getUnboundServiceConnections().contains(c)) c.onServiceConnected(SERVICE, binder);
        progress.clear();
        service.startCommand(0, 1);
        waitFor(() -> {
            for (MainActivity m : mainScreens()) {
                TextView text = m.findViewById(R.id.progress_text);
                if (m.findViewById(R.id.progress_view).getVisibility() == View.VISIBLE && !progress.contains(text.getText().toString()))
                    progress.add(text.getText().toString());
            }
            return shadowOf(service.get()).isStoppedBySelf();
        });
        waitFor(() -> mainScreens().stream().allMatch(m -> m.findViewById(R.id.progress_view).getVisibility() == View.GONE));
    }

    private static List<MainActivity> mainScreens() {
        List<MainActivity> screens = new ArrayList<>();
        for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections()) {
            try {
                java.lang.reflect.Field outer = c.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                screens.add((MainActivity) outer.get(c));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return screens;
    }

    /** A new phone for the same user: the app's preferences and the phone's data start empty. */
    static void newPhone(ActivityController<MainActivity> old) {
        old.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        PhoneData.install();
        // its own Firebase installation, which names the device to the server
        new Preferences(app()).saveFirebaseInstallationId(UUID.randomUUID().toString());
    }

    /** Logs an existing user in on this phone and sets it up, as AppTest.logInAndSetUp does for a new one. */
    static void logInAs(String user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_edit)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit)).setText(PASSWORD);
        login.findViewById(R.id.submit_button).performClick();
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
        Robolectric.buildActivity(SelectAccountsActivity.class).setup().get().findViewById(R.id.button).performClick();
        Robolectric.buildActivity(ThankYouActivity.class).setup();
    }

    /** The names of the phone's contacts, sorted. */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(Data.CONTENT_URI, new String[]{StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                Data.MIMETYPE + " = ? AND " + RawContacts.DELETED + " = 0", new String[]{StructuredName.CONTENT_ITEM_TYPE}, null)) {
            while (c.moveToNext()) names.add(c.getString(0) + " " + c.getString(1));
        }
        Collections.sort(names);
        return names;
    }

    /** The user's contacts on the server as "Given Family +phone", sorted. */
    static List<String> onServer(String user) {
        List<String> contacts = new ArrayList<>();
        server.contacts(user).forEach(c -> contacts.add(c.getAsJsonObject("name").get("given").getAsString() + " "
                + c.getAsJsonObject("name").get("family").getAsString() + " "
                + c.getAsJsonArray("phones").get(0).getAsJsonObject().get("number").getAsString()));
        Collections.sort(contacts);
        return contacts;
    }

    /** Title and message of the last dialog shown. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title)).getText() + "\n" + ((TextView) dialog.findViewById(R.id.message)).getText();
    }

    static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }
}
