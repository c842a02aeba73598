package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.Sync;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.app.activity.WarningActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Syncs started from the main screen, run by the sync service against the server stand-in. */
public class SyncTest extends AppTest {
    static final ComponentName SERVICE = new ComponentName("com.pellera.android", Sync.SyncService.class.getName());
    // what the main screen showed while the last sync ran
    static final List<String> progress = new ArrayList<>();

    @Before
    public void setUpHost() {
        host();
    }

    static void host() {
        // bound with flags 0, the sync service connects only while it runs, as on a phone
        shadowOf(app()).declareComponentUnbindable(SERVICE);
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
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
        assertEquals(List.of("Ann Lee +420111", "Bob Stone +420222"), onPhone());
        assertEquals(List.of("Ann Lee +420111", "Bob Stone +420222"), onServer(user));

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
        // while the backup file can't be written (a plain file where its folder should be) the phone keeps its contacts
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        assertTrue(documents.delete() && documents.createNewFile());
        menu(main, R.id.oneWaySyncFromServer);
        next(main.get(), WarningActivity.class).findViewById(R.id.button).performClick();
        runSync(null);
        assertTrue(onPhone().contains("Old Local +420555"));
        assertTrue(documents.delete() && documents.mkdirs());
        menu(main, R.id.oneWaySyncFromServer);
        next(main.get(), WarningActivity.class).findViewById(R.id.button).performClick();
        runSync(null);
        assertEquals(List.of("Ann Lee +420111", "Bob Stone +420222"), onPhone());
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
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.matches("screen .+: \\d+%")));
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.matches("notification .+: \\d+%")));
        assertEquals(View.GONE, main.get().findViewById(R.id.progress_view).getVisibility());
        assertTrue(dialogText().startsWith(app().getString(R.string.sync_success_title)));

        // a result that comes while the main screen is away stays as a notification, which shows it
        ShadowDialog.reset();
        main.get().findViewById(R.id.synchronize_button).performClick();
        runService(main.pause().newIntent(started()).get());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(123456));
        assertNull(ShadowDialog.getLatestDialog());
        main.resume().newIntent(shadowOf(shadowOf(notifications).getNotification(654321).contentIntent).getSavedIntent());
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
        runService(main.get());
        return main;
    }

    /** Runs the sync service the app started to its end, keeping the progress the main screen and the notification show. */
    static void runService(MainActivity main) {
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<Sync.SyncService> service = Robolectric.buildService(Sync.SyncService.class, intent).create();
        IBinder binder = service.get().onBind(intent);
        // the screens bound with flags 0 connect once the service runs, the last bound last
        for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections())
            if (!shadowOf(app()).getUnboundServiceConnections().contains(c)) c.onServiceConnected(SERVICE, binder);
        progress.clear();
        service.startCommand(0, 1);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        waitFor(() -> {
            Notification running = shadowOf(notifications).getNotification(123456);
            if (main.findViewById(R.id.progress_view).getVisibility() == View.VISIBLE)
                progress.add("screen " + ((TextView) main.findViewById(R.id.progress_text)).getText());
            if (running != null) progress.add("notification " + running.extras.getCharSequence(Notification.EXTRA_TEXT));
            return shadowOf(service.get()).isStoppedBySelf();
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new phone for the same user: the app's preferences and the phone's data start empty. */
    static void newPhone(ActivityController<MainActivity> old) {
        old.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        PhoneData.install();
        // its own Firebase installation, which names the device to the server
        new Preferences(app()).saveFirebaseInstallationId(UUID.randomUUID().toString());
    }

    /** Logs an existing user in on this phone and sets it up, as logInAndSetUp() does for a new one. */
    static void logInAs(String user) {
        setUp(logIn(user));
    }

    /** The phone's contacts as "Given Family +phone", from their raw contact and data rows, sorted. */
    static List<String> onPhone() {
        Map<Long, String> names = new TreeMap<>(), phones = new TreeMap<>();
        try (Cursor c = app().getContentResolver().query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                RawContacts.DELETED + " = 0", null, null)) {
            while (c.moveToNext())
                if (c.getString(1).equals(StructuredName.CONTENT_ITEM_TYPE)) names.put(c.getLong(0), c.getString(3) + " " + c.getString(4));
                else if (c.getString(1).equals(Phone.CONTENT_ITEM_TYPE)) phones.put(c.getLong(0), c.getString(2));
        }
        List<String> contacts = new ArrayList<>();
        names.forEach((id, name) -> contacts.add(name + " " + phones.get(id)));
        Collections.sort(contacts);
        return contacts;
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
