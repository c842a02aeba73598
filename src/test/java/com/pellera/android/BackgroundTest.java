package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.Preference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pellera.android.app.FcmMessagingService;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.Sync;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.TypeOfSync;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.app.activity.MediaSyncSettingsActivity;
import com.pellera.android.app.activity.SettingsActivity;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.Jobs;
import com.pellera.android.toolkit.Receivers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** Work without the user: auto-sync, the changes check, reminders, offers' jobs, push, notification buttons, crash reports. */
public class BackgroundTest extends AppTest {
    /**
     * Milliseconds: HOUR is 3,600,000 and DAY is 86,400,000, so the auto-sync interval checked
     * below, 2 * HOUR, is 7,200,000 and the reminder's 14 * DAY is 1,209,600,000.
     */
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    /** The sync service isn't running: binding to it (flags 0) connects nothing. */
    @Before
    public void syncServiceNotRunning() {
        // With binding refused, the main screen never reaches the service, and a sync the app
        // starts is left as an intent on the application's started-service queue for runSync to
        // run.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), Sync.SyncService.class));
    }

    /**
     * Null when no job with that id is scheduled; the tests rely on that to show a job was
     * cancelled or never scheduled, such as the changes-check job while auto-sync is on.
     */
    static JobInfo pending(int id) {
        return app().getSystemService(JobScheduler.class).getPendingJob(id);
    }

    /** Runs the pending job as JobScheduler would: its service created and started with the job's parameters. */
    static JobService runJob(int id) {
        // The job must already be scheduled; a missing id fails here with the job id in the
        // message, before any service is built.
        JobInfo job = pending(id);
        assertNotNull("job " + id + " pending", job);
        try {
            // The service class is resolved from the name in the JobInfo, so the job runs on
            // whatever service the app scheduled it with.
            JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            // Only the job id and the job's extras carry values; every other argument is null,
            // false or zero. The service is returned so a caller can ask its shadow whether the
            // job finished.
            service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null));
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** AutoSync's worker, as the job or a push last started it, or null. */
    static WorkInfo autoSyncWork() throws Exception {
        // The name must be the one the app enqueues its worker under; get() blocks on the returned
        // future until WorkManager answers.
        List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("auto_sync_worker_unique").get();
        // An empty list means no auto-sync worker was ever enqueued; otherwise the first entry is
        // taken.
        return work.isEmpty() ? null : work.get(0);
    }

    static void autoSyncWorkerDone() {
        waitFor(() -> {
            try {
                // Finished covers succeeded, failed and cancelled, so the wait also ends when the
                // worker stops without syncing, as in the Wi-Fi-only case.
                return autoSyncWork() != null && autoSyncWork().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the sync service the app started, with a listener in place of the bound main screen; waits for its result. */
    static void runSync(Intent started) {
        assertEquals(Sync.SyncService.class.getName(), started.getComponent().getClassName());
        Preferences prefs = new Preferences(app());
        // Clearing the stored result first means the wait below can end only on this sync's
        // result, not on one left by an earlier sync.
        prefs.saveSyncResultJson(null);
        Sync.SyncService service = Robolectric.buildService(Sync.SyncService.class, started).create().get();
        // The listener ignores progress and results; returning Unit.INSTANCE is what the Kotlin
        // function type requires of a Java lambda.
        service.setListener((progress, result) -> Unit.INSTANCE);
        // Flags 0 and start id 1 are the values of a first start by the system.
        service.onStartCommand(started, 0, 1);
        waitFor(() -> prefs.getSyncResultJson() != null);
    }

    /** A user set up on a phone with a contact. */
    static String setUp() throws Exception {
        // The wizard needs a contact on the phone to let the user through its contact-account
        // step.
        PhoneData.addContact("Ann First", "+420777000100", null, null);
        return logInAndSetUp();
    }

    /** Set up, after a first sync (auto-sync and the checks follow one). */
    static String setUpAndSync() throws Exception {
        String user = setUp();
        syncNow();
        return user;
    }

    static void syncNow() {
        // This only starts the service, so its intent is taken at once as the next started
        // service; anything else started as a service in between would fail runSync's class check.
        Sync.INSTANCE.startSync(app(), SyncWay.twoWay, TypeOfSync.manual);
        runSync(shadowOf(app()).getNextStartedService());
    }

    /** A data message delivered to the app's messaging service as Firebase delivers it. */
    static void push(Map<String, String> data) {
        // Firebase's delivery action; each entry of the map becomes a string extra, which is how a
        // data message's keys arrive.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        data.forEach(intent::putExtra);
        // handleIntent dispatches the intent the way the messaging library would, here to the
        // app's message handling.
        Robolectric.buildService(FcmMessagingService.class).create().get().handleIntent(intent);
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    static Notification notification(int titleId) {
        return notification(app().getString(titleId));
    }

    static Notification notification(String title) {
        Notification[] found = new Notification[1];
        // Polls until a posted notification's title equals the given text; String.valueOf also
        // compares titles that are not plain Strings, such as spanned text.
        waitFor(() -> (found[0] = shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Taps the notification (or one of its buttons) and starts the main screen it opens. */
    static MainActivity tap(Notification n, int buttonId) throws Exception {
        // Button id 0 stands for the notification's body and its content intent.
        if (buttonId == 0) {
            n.contentIntent.send();
        } else {
            // The notification's custom layout is inflated into a throwaway FrameLayout and the
            // button clicked, which sends that button's pending intent.
            n.contentView.apply(app(), new FrameLayout(app())).findViewById(buttonId).performClick();
        }
        Intent started = shadowOf(app()).getNextStartedActivity();
        // Every tapped notification in these tests is expected to open the main screen.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    static void toggle(SettingsActivity settings, String key) {
        // The settings fragment and its preferences appear only after the activity's fragment work
        // runs, so this waits for the preference before clicking it as a tap would.
        waitFor(() -> settings.getSettingsFragment() != null && settings.getSettingsFragment().findPreference(key) != null);
        Preference preference = settings.getSettingsFragment().findPreference(key);
        preference.performClick();
    }

    @Test
    public void autoSyncRunsFromItsJobAndHonoursWifiOnly() throws Exception {
        String user = setUpAndSync();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Set-up leaves auto-sync on, so this first toggle turns it off and the server records the
        // changes-check timer of 180 minutes; the second toggle turns it back on and replaces it
        // with the 120-minute auto-sync timer, matching the 2-hour job interval checked below.
        toggle(settings, "AutoSyncEnabled");
        waitFor(() -> server.timers(user).equals(Map.of("ChangesCheckTimer", 180)));
        toggle(settings, "AutoSyncEnabled");
        waitFor(() -> server.timers(user).equals(Map.of("AutoSyncTimer", 120)));
        JobInfo job = pending(Jobs.AUTO_SYNC_JOB_ID);
        assertEquals(2 * HOUR, job.getIntervalMillis());
        assertNotNull("waits for a network", job.getRequiredNetwork());
        assertNull(pending(Jobs.PERIODIC_CHANGES_CHECK_JOB_ID));

        // With Wi-Fi only switched on and the emulated phone not on Wi-Fi, the job's worker runs
        // to its end but the new contact stays on the phone.
        toggle(settings, "OnlyOnWifi");
        int before = server.contacts(user).size();
        PhoneData.addContact("Bea Auto", "+420777000111", null, null);
        runJob(Jobs.AUTO_SYNC_JOB_ID);
        autoSyncWorkerDone();
        assertEquals("no sync on mobile data", before, server.contacts(user).size());

        // Connecting a Wi-Fi network lets the same job sync the waiting contact to the server.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        runJob(Jobs.AUTO_SYNC_JOB_ID);
        waitFor(() -> server.contacts(user).size() == before + 1);
        autoSyncWorkerDone();
        WorkInfo last = autoSyncWork();
        runJob(Jobs.AUTO_SYNC_JOB_ID);
        // Comparing WorkInfo ids shows whether the third run enqueued a new worker: an unchanged
        // id means it did not.
        assertEquals("no auto-sync within the hour after one", last.getId(), autoSyncWork().getId());
    }

    @Test
    public void changesCheckNotifiesOfThePhonesChanges() throws Exception {
        String user = setUpAndSync();
        toggle(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "AutoSyncEnabled");
        waitFor(() -> server.timers(user).equals(Map.of("ChangesCheckTimer", 180)));
        // With auto-sync off only the changes-check job is scheduled, every 3 hours to match the
        // 180-minute timer.
        assertNull(pending(Jobs.AUTO_SYNC_JOB_ID));
        assertEquals(3 * HOUR, pending(Jobs.PERIODIC_CHANGES_CHECK_JOB_ID).getIntervalMillis());

        PhoneData.addContact("Cyril Check", "+420777000222", null, null);
        Preferences prefs = new Preferences(app());
        // Backdating the last check by 3 hours makes the check due; the contact added above is the
        // change it finds, so it posts the required-sync notification.
        prefs.setPeriodicChangesLastCheck(System.currentTimeMillis() - 3 * HOUR);
        JobService job = runJob(Jobs.PERIODIC_CHANGES_CHECK_JOB_ID);
        // Tapping opens the main screen, which then shows the dialog asserted below once the job
        // has finished.
        tap(notification(R.string.dialog_required_sync_title), 0);
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pushesStoreTheTokenNotifyAndWakeTheAutoSync() throws Exception {
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token-1");
        // The token arrives before any user is logged in and is stored anyway.
        Robolectric.buildService(FcmMessagingService.class).create().get().handleIntent(token);
        assertEquals("new-token-1", new Preferences(app()).getFirebaseToken());

        String user = setUpAndSync();
        // show_popup makes tapping the notification open a dialog on the main screen.
        push(Map.of("title", "Hello", "body", "A message from the server", "show_popup", "true"));
        Notification message = notification("Hello");
        assertEquals("A message from the server", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(message, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A redirect action opened externally gives the notification a button that starts a
        // browser view of the URL.
        push(Map.of("title", "News", "body", "Read more", "user_action", "redirect",
                "user_action_redirect_url", "https://www.vendor.example/news", "user_action_redirect_open", "external"));
        tap(notification("News"), R.id.sync_button);
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vendor.example/news", browser.getDataString());

        int before = server.contacts(user).size();
        PhoneData.addContact("Dana Push", "+420777000333", null, null);
        // The changes-check wake-up is sent first; while auto-sync is on it posts no notification,
        // and the auto-sync wake-up after it syncs the new contact.
        push(Map.of("action", "wake_up", "wake_up_timer_name", "ChangesCheckTimer"));
        push(Map.of("action", "wake_up", "wake_up_timer_name", "AutoSyncTimer"));
        waitFor(() -> server.contacts(user).size() == before + 1);
        String check = app().getString(R.string.dialog_required_sync_title);
        assertTrue("no changes check while auto-sync is on", shadowOf(notifications()).getAllNotifications().stream()
                .noneMatch(n -> check.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
    }

    // Below Android 12: the buttons' broadcasts reach the receiver
    @Test
    public void notificationButtonBroadcastsReachTheReceiver() {
        // An explicit broadcast to the receiver with its "do not show again" action; delivery and
        // the stored preference come as the main looper runs inside waitFor.
        app().sendBroadcast(new Intent(app(), Receivers.NotificationActionReceiver.class).setAction(Receivers.INSTANCE.getNOTIFICATION_DO_NOT_SHOW_AGAIN()));
        waitFor(() -> new Preferences(app()).getDontShowRecommendedMediaSync());
    }

    // Android 12 and later: buttons open the main screen
    @Test
    public void syncNotPerformedReminderAndItsSyncButton() throws Exception {
        String user = setUpAndSync();
        // The server's value reaches the phone's preferences only when the main screen is opened
        // and fetches it, hence the wait below.
        server.setNotifications(user, 7);
        Robolectric.buildActivity(MainActivity.class).setup();
        Preferences prefs = new Preferences(app());
        waitFor(() -> prefs.getNotifications() == 7);
        syncNow();
        // A sync schedules the reminder job to run no sooner than 14 days later.
        assertEquals(14 * DAY, pending(Jobs.SYNC_WAS_NOT_PERFORMED_CHECK_JOB_ID).getMinLatencyMillis());

        // A last sync 15 days back is older than the reminder's 14 days, so the job posts the
        // sync-status reminder; its sync button opens the main screen, which starts a sync run
        // here.
        prefs.setLastSyncDateMls(System.currentTimeMillis() - 15 * DAY);
        runJob(Jobs.SYNC_WAS_NOT_PERFORMED_CHECK_JOB_ID);
        int before = server.contacts(user).size();
        PhoneData.addContact("Emil Reminder", "+420777000444", null, null);
        tap(notification(R.string.sync_status_title), R.id.sync_button);
        runSync(shadowOf(app()).getNextStartedService());
        assertEquals(before + 1, server.contacts(user).size());
    }

    // The offers' check jobs, scheduled by the main screen, run (their offers: MediaTest); the offer's button
    @Test
    public void offerCheckJobsRunAndTheOffersButtonOpensSettings() throws Exception {
        setUp();
        // The media choice is made through the media settings screen before the main screen opens
        // and schedules the offers' jobs.
        WizardTest.choose(Robolectric.buildActivity(MediaSyncSettingsActivity.class).setup().get(), "MediaToSync", "0");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> pending(Jobs.MEDIA_SYNC_CHECK_JOB_ID) != null && pending(Jobs.STORAGE_CHECK_JOB_ID) != null);
        assertEquals(7 * DAY, pending(Jobs.MEDIA_SYNC_CHECK_JOB_ID).getIntervalMillis());
        // The media check repeats weekly, while the storage check runs once, at least a day later.
        assertEquals(DAY, pending(Jobs.STORAGE_CHECK_JOB_ID).getMinLatencyMillis());
        runJob(Jobs.MEDIA_SYNC_CHECK_JOB_ID);
        tap(notification(R.string.sync_media_title), R.id.sync_button);
        // The offer's button goes through the main screen built by tap, which then starts the
        // settings screen.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void caughtAndUncaughtErrorsReachTheServer() throws Exception {
        int before = server.reports().size();
        // A caught error reported with an account name; reports are sent by the job pending under
        // id 0, run here by hand.
        AppTools.INSTANCE.reportException(new IllegalStateException("caught on purpose"), "someone", null);
        runJob(0);
        waitFor(() -> server.reports().size() == before + 1);
        // The uncaught error reaches the crash reporter, whose process ending is redirected to
        // killProcess, which Robolectric records rather than performs.
        Thread crashing = new Thread(() -> {
            throw new IllegalArgumentException("uncaught on purpose");
        });
        crashing.start();
        crashing.join();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        runJob(0);
        waitFor(() -> server.reports().size() == before + 2);
        // Reports arrive URL-encoded, so they are decoded before their fields are searched.
        String caught = URLDecoder.decode(server.reports().get(before), StandardCharsets.UTF_8);
        String uncaught = URLDecoder.decode(server.reports().get(before + 1), StandardCharsets.UTF_8);
        assertTrue(caught.contains("caught on purpose") && caught.contains("PelleRaAccount=someone") && caught.contains("IS_SILENT=true"));
        assertTrue(uncaught.contains("uncaught on purpose") && uncaught.contains("IS_SILENT=false"));
    }
}
