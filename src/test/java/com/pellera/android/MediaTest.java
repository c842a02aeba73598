/*
 * Robolectric tests drive the app's photo and video backup end to end. Each test fills the
 * MediaStore with seeded random bytes through PhoneData, then logs in and walks the setup wizard
 * with logInWithMedia. Manual syncs run through sync, which starts Sync.SyncService by hand,
 * connects the bound screens and waits until the service stops itself. Results are checked against
 * the test server's media records, chunk counts and plans, and against the MediaStore. The @Before
 * step runs before every test, and newPhone clears the app's state so that a second login acts as
 * another device.
 */
package com.pellera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.gson.JsonObject;
import com.pellera.android.api.media.MD5;
import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.MediaFolder;
import com.pellera.android.app.MediaPlanProduct;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.Sync;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.TypeOfSync;
import com.pellera.android.app.activity.LoginActivity;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.app.activity.MediaSyncSettingsActivity;
import com.pellera.android.app.activity.SettingsActivity;
import com.pellera.android.app.activity.SubscriptionActivity;
import com.pellera.android.toolkit.MediaSyncCheckJobService;
import com.pellera.android.toolkit.StorageCheckJobService;
import com.pellera.android.wizard.SelectAccountsActivity;
import com.pellera.android.wizard.SelectMediaActivity;
import com.pellera.android.wizard.SelectMediaFoldersActivity;
import com.pellera.android.wizard.SelectOtherMediaActivity;
import com.pellera.android.wizard.ThankYouActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Photos and videos: upload, restore, deletions, cancel, offers and the media plan. */
public class MediaTest extends AppTest {

    /**
     * Used both to mark the sync service unbindable and as the component name passed to
     * onServiceConnected when sync connects screens by hand.
     */
    private static final ComponentName SYNC_SERVICE = new ComponentName("com.pellera.android", Sync.SyncService.class.getName());

    @Before
    public void phone() throws Exception {
        // bound with flags 0, the sync service connects only while it runs, as on a phone
        shadowOf(app()).declareComponentUnbindable(SYNC_SERVICE);
        // With this off, unbinding does not call onServiceDisconnected, so the bound and unbound
        // lists stay as sync later reads them.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Newer Android needs this permission before notifications are posted, and tap later reads
        // the posted ones.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This single contact is why the cancel test expects exactly one contact on the server.
        PhoneData.addContact("Ann Lee", "+420111222333", null, null);
        // at home on Wi-Fi
        ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi NetworkInfo is set both as the active network and as the TYPE_WIFI
        // entry, so either way of asking ConnectivityManager sees Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setActiveNetworkInfo(wifi);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /**
     * The same seed always yields the same bytes, so results can be compared with the original
     * array; different seeds keep files distinct.
     */
    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static String md5(byte[] b) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads to 32 hex digits,
        // so leading zero bytes are kept in the etag form.
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(b)));
    }

    /** Logged in (a new user, or the given one on this phone), then through the wizard: every contact account,
     *  photos and videos on, the given folders chosen, and the other devices' groups if there are any. */
    private static String logInWithMedia(String user, List<String> folders, boolean otherGroups) {
        // A null user means a fresh account from logIn; otherwise the login form is filled with
        // the given name and the shared PASSWORD.
        if (user == null) {
            user = logIn();
        } else {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.username_edit)).setText(user);
            ((EditText) login.findViewById(R.id.password_edit)).setText(PASSWORD);
            login.findViewById(R.id.submit_button).performClick();
            // The login counts as done once the screen has started its next activity.
            waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
        }
        SelectAccountsActivity accounts = Robolectric.buildActivity(SelectAccountsActivity.class).setup().get();
        accounts.findViewById(R.id.button).performClick();
        SelectMediaActivity media = next(accounts, SelectMediaActivity.class);
        // Lets the media step's queued main-thread work finish before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        media.findViewById(R.id.button).performClick();
        Activity step = next(media, SelectMediaFoldersActivity.class);
        ListView list = step.findViewById(R.id.groupList);
        // Only rows whose folder name is in the list are clicked, so an empty list chooses none;
        // each row's view is built with getView and clicked directly.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (folders.contains(((MediaFolder) list.getAdapter().getItem(i)).getName()))
                list.getAdapter().getView(i, null, list).performClick();
        step.findViewById(R.id.button).performClick();
        // When other devices' groups exist, an extra wizard step follows; populateItems lays out
        // the rows so each child can be clicked by position, which chooses all of them.
        if (otherGroups) {
            Activity from = step;
            step = next(from, SelectOtherMediaActivity.class);
            list = step.findViewById(R.id.groupList);
            shadowOf(list).populateItems();
            for (int i = 0; i < list.getAdapter().getCount(); i++) list.performItemClick(list.getChildAt(i), i, i);
            step.findViewById(R.id.button).performClick();
        }
        // Reaching the thank-you screen shows the wizard finished.
        next(step, ThankYouActivity.class);
        return user;
    }

    /** Another phone: the app's data, its Firebase installation, the phone's providers and its shared storage all new
     *  (the same contact on it). */
    private static void newPhone() throws Exception {
        // Each shared preferences file is cleared through its name without ".xml"; commit writes
        // synchronously, so the next step sees the empty values.
        for (String name : new File(app().getDataDir(), "shared_prefs").list())
            app().getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            // Reverse order puts each directory after its contents, so files are deleted first and
            // each directory is empty when its turn comes.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        // its own Firebase installation, as Firebase hands one out on every phone
        new Preferences(app()).saveFirebaseInstallationId(UUID.randomUUID().toString());
        // After the providers are renewed, the contact has to be added again.
        PhoneData.install();
        PhoneData.addContact("Ann Lee", "+420111222333", null, null);
    }

    /** The bytes of the MediaStore item with this display name. */
    private static byte[] stored(Uri collection, String name) throws Exception {
        // Looks up _ID by exact display name and reads that item's content URI; if several items
        // share the name, only the cursor's first row is read.
        try (Cursor c = app().getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            // No match yields null, which the deletion test asserts for a photo gone from the
            // phone.
            if (!c.moveToFirst()) return null;
            try (InputStream in = app().getContentResolver().openInputStream(ContentUris.withAppendedId(collection, c.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    /** A manual sync started from the dashboard as the app starts it (action SYNC to MainActivity), run by the sync
     *  service to its result, with the user's part meanwhile (on the main thread between the app's steps). */
    private static MainActivity sync(ActivityController<MainActivity> dashboard, SyncWay way, Consumer<MainActivity> meanwhile) {
        // The same intent the app's dashboard acts on, carrying the sync way and a manual type;
        // newIntent delivers it to the running dashboard.
        Intent intent = new Intent(app(), MainActivity.class).setAction("SYNC")
                .putExtra("syncWay", way).putExtra("typeOfSync", TypeOfSync.manual);
        dashboard.newIntent(intent);
        // Started services are drained from the queue until one carries syncWay, skipping starts
        // without it.
        Intent started;
        // the start with the sync's extras, not MainActivity's binding
        while (!(started = shadowOf(app()).getNextStartedService()).hasExtra("syncWay")) ;
        // Built from that very intent and created but not yet started, so screens can be connected
        // before its work begins.
        ServiceController<Sync.SyncService> service = Robolectric.buildService(Sync.SyncService.class, started).create();
        // the system connects the screens bound to it once it runs
        IBinder binder = service.get().onBind(started);
        // Each connection that is bound and not since unbound gets the binder from onBind; ones
        // already unbound are skipped so a closed screen is not reconnected.
        for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections())
            if (!shadowOf(app()).getUnboundServiceConnections().contains(c)) c.onServiceConnected(SYNC_SERVICE, binder);
        // onStartCommand runs only now, with flags 0 and start id 1, after the screens are
        // connected.
        service.startCommand(0, 1);
        MainActivity main = dashboard.get();
        // Each poll first lets the user's part act on the dashboard, then ends the wait once the
        // service has stopped itself.
        waitFor(() -> {
            meanwhile.accept(main);
            return shadowOf(service.get()).isStoppedBySelf();
        });
        // Runs what the service posted to the main thread before stopping, so the returned
        // dashboard shows the result.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static MainActivity sync(SyncWay way) {
        // A fresh dashboard, with nothing done meanwhile.
        return sync(Robolectric.buildActivity(MainActivity.class).setup(), way, main -> { });
    }

    private static Map<String, JsonObject> serverFiles(String user) {
        // Keyed by display name; Collectors.toMap throws IllegalStateException if two server files
        // share a name.
        return server.mediaFiles(user).stream().collect(Collectors.toMap(f -> f.get("displayName").getAsString(), Function.identity()));
    }

    @Test
    public void photosAndVideosOfChosenFoldersGoUpInChunksOnce() throws Exception {
        // A 3,000,000-byte photo and a 5,000,000-byte video, large enough that the upload is split
        // into chunks.
        byte[] photo = bytes(3_000_000, 1), video = bytes(5_000_000, 2);
        PhoneData.addImage("DCIM/Camera", "a.jpg", photo);
        PhoneData.addVideo("DCIM/Camera", "v.mp4", video);
        // Screenshots is not among the chosen folders, so s.jpg must not reach the server.
        PhoneData.addImage("Pictures/Screenshots", "s.jpg", bytes(1000, 3));
        String user = logInWithMedia(null, List.of("Camera"), false);
        sync(SyncWay.twoWay);
        Map<String, JsonObject> files = serverFiles(user);
        // Names are sorted, so the check does not depend on the map's order.
        assertEquals(List.of("a.jpg", "v.mp4"), files.keySet().stream().sorted().toList());
        // The server's etag is the hex MD5 of the file's bytes.
        assertEquals(md5(photo), files.get("a.jpg").get("etag").getAsString());
        assertEquals(3_000_000, files.get("a.jpg").get("byteSize").getAsLong());
        assertEquals(5_000_000, files.get("v.mp4").get("byteSize").getAsLong());
        assertArrayEquals(video, server.mediaContent(files.get("v.mp4").get("etag").getAsString()));
        // Five chunks across both files; the count is still 5 after the second sync, which shows
        // nothing was sent again.
        assertEquals(5, server.chunksReceived(user));
        sync(SyncWay.twoWay);
        assertEquals(5, server.chunksReceived(user));
        // the phone's own files stay: none is left to be deleted when the process ends
        Field deletedOnExit = Class.forName("java.io.DeleteOnExitHook").getDeclaredField("files");
        // The JDK's DeleteOnExitHook keeps paths registered through File.deleteOnExit in a static
        // set; reading it reflectively shows whether the app marked the originals.
        deletedOnExit.setAccessible(true);
        assertTrue(((Set<?>) deletedOnExit.get(null)).stream().noneMatch(path -> path.toString().endsWith("a.jpg") || path.toString().endsWith("v.mp4")));
    }

    @Test
    public void anotherPhoneRestoresTheFirstOnesPhotosAndVideos() throws Exception {
        // Seeds differ from the first test, so these files are distinct from its files.
        byte[] photo = bytes(3_000_000, 4), video = bytes(5_000_000, 5);
        PhoneData.addImage("DCIM/Camera", "b.jpg", photo);
        PhoneData.addVideo("DCIM/Camera", "w.mp4", video);
        String user = logInWithMedia(null, List.of("Camera"), false);
        sync(SyncWay.twoWay);
        // The second phone logs in as the same user, chooses no local folder and takes every group
        // from the other device, so its sync only downloads.
        newPhone();
        logInWithMedia(user, List.of(), true);
        sync(SyncWay.twoWay);
        // Restored items must match the uploaded bytes exactly, each in its own collection.
        assertArrayEquals(photo, stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.jpg"));
        assertArrayEquals(video, stored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "w.mp4"));
    }

    /** The app's media settings screen. */
    private static PreferenceFragmentCompat mediaSettings() {
        // Idling lets the settings fragment attach before it is looked up in its container.
        MediaSyncSettingsActivity settings = Robolectric.buildActivity(MediaSyncSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void photoDeletedOnTheServerGoesFromThePhoneWhenTheUserAllows() throws Exception {
        PhoneData.addImage("DCIM/Camera", "c.jpg", bytes(1000, 6));
        PhoneData.addImage("DCIM/Camera", "d.jpg", bytes(1000, 7));
        // The RemovingMedia switch on the media settings screen is toggled once, before the first
        // sync.
        String user = logInWithMedia(null, List.of("Camera"), false);
        ((SwitchPreference) mediaSettings().findPreference("RemovingMedia")).performClick();
        sync(SyncWay.twoWay);
        // Deleted on the server only; the phone keeps c.jpg until the app asks the system.
        server.deleteMedia(user, "c.jpg");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the dashboard makes the app start an IntentSender request, which the test waits
        // for.
        waitFor(() -> shadowOf(main).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // The request code the app uses; the test passes the same code back to onActivityResult
        // below.
        assertEquals(13243, request.requestCode);
        // the system's part: the user allows it and the items asked for are deleted
        ClipData asked = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent().getClipData();
        // Only c.jpg is asked for, and the test plays the system's part by deleting that one URI
        // itself.
        assertEquals(1, asked.getItemCount());
        app().getContentResolver().delete(asked.getItemAt(0).getUri(), null, null);
        // RESULT_OK reports the user's consent, after which a dialog must be showing.
        shadowOf(main).callOnActivityResult(13243, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg"));
        int chunks = server.chunksReceived(user);
        // The next sync must neither bring c.jpg back to the server or phone nor upload anything,
        // so the chunk count is unchanged.
        sync(SyncWay.twoWay);
        assertEquals(List.of("d.jpg"), List.copyOf(serverFiles(user).keySet()));
        assertNull(stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg"));
        assertEquals(chunks, server.chunksReceived(user));
    }

    @Test
    public void cancelButtonStopsTheMediaPartOfTheSync() throws Exception {
        // Twenty 1,000,000-byte photos with seeds 10 to 29 give the sync enough work to be caught
        // midway.
        for (int i = 0; i < 20; i++) PhoneData.addImage("DCIM/Camera", "p" + i + ".jpg", bytes(1_000_000, 10 + i));
        String user = logInWithMedia(null, List.of("Camera"), false);
        // On each poll the cancel button is clicked once it has become visible.
        sync(Robolectric.buildActivity(MainActivity.class).setup(), SyncWay.twoWay, main -> {
            View cancel = main.findViewById(R.id.cancel_mediaSync_button);
            if (cancel.getVisibility() == View.VISIBLE) cancel.performClick();
        });
        // Fewer than 20 files on the server shows the media part stopped early, while the single
        // contact still arrived, so only media was cancelled.
        assertTrue(server.mediaFiles(user).size() < 20);
        assertEquals(1, server.contacts(user).size());
        // A later sync finishes the rest, so all 20 end up on the server.
        sync(SyncWay.twoWay);
        assertEquals(20, server.mediaFiles(user).size());
    }

    @Test
    public void nearlyFullPlanOffersTheServersPlansAndOnlyAFreeOneIsTaken() throws Exception {
        PhoneData.addImage("DCIM/Camera", "e.jpg", bytes(1_000_000, 8));
        String user = logInWithMedia(null, List.of("Camera"), false);
        // Plan 3 is set on the server; it must stay 3 after the paid pick and become 1 after the
        // free one.
        server.setMediaPlan(user, 3);
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        // The dashboard must load the current plan before the sync, or the offer has nothing to
        // compare against.
        waitFor(() -> dashboard.get().getCurrentMediaPlan() != null);
        // The same dashboard that loaded the plan runs the sync, so its offer dialog is the one
        // inspected.
        sync(dashboard, SyncWay.twoWay, main -> { });
        // the plan dialog: the next plan (free 5 GB) on top, the paid one under "more"; the paid one chosen
        Dialog offer = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.custom_list) != null && d.findViewById(R.id.custom_list).getVisibility() == View.VISIBLE).findFirst().get();
        // The offer is the shown dialog whose custom_list is visible; next holds the first offered
        // plan, and more holds the further ones as an expandable group.
        ListView next = offer.findViewById(R.id.custom_list);
        ExpandableListView more = offer.findViewById(R.id.custom_expandableList);
        assertEquals("Free 5 GB", ((MediaPlanProduct) next.getAdapter().getItem(0)).getText());
        assertEquals("50 GB", ((MediaPlanProduct) more.getExpandableListAdapter().getChild(0, 0)).getText());
        more.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView price = more.getExpandableListAdapter().getChildView(0, 0, true, null, more).findViewById(R.id.text_bottom);
        // The price line is read from a newly built child view; its text doubles as the failure
        // message.
        assertTrue(price.getText().toString(), price.getText().toString().startsWith("+2.99 EUR"));
        assertEquals("5 GB", MediaTools.INSTANCE.getCurrentMediaPlanCapacity(app(), (MediaPlanProduct) next.getAdapter().getItem(0)));
        // Clicks the group's first child, at flat position 1, just below the group header at 0.
        more.performItemClick(more.getExpandableListAdapter().getChildView(0, 0, true, null, more), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        offer.findViewById(R.id.positive_button).performClick();
        // The paid choice only brings a toast; the server's plan stays 3.
        waitFor(() -> "Paid plans are not available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, server.mediaPlan(user));
        // the subscription screen shows the same plans; its choice, the free one, is taken
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // The subscription screen loads its plans asynchronously, so the list is read only once an
        // adapter is set.
        ListView plans = subscription.findViewById(R.id.custom_list);
        waitFor(() -> plans.getAdapter() != null);
        assertEquals("Free 5 GB", ((MediaPlanProduct) plans.getAdapter().getItem(0)).getText());
        ExpandableListView morePlans = subscription.findViewById(R.id.custom_expandableList);
        assertEquals("50 GB", ((MediaPlanProduct) morePlans.getExpandableListAdapter().getChild(0, 0)).getText());
        // Lays out the plan rows before the button takes the chosen free plan, after which the
        // server's plan becomes 1.
        shadowOf(plans).populateItems();
        subscription.findViewById(R.id.button).performClick();
        waitFor(() -> server.mediaPlan(user) == 1);
    }

    /** The dashboard a tap on the app's notification (titled so) opens, with the notification's intent. */
    private static MainActivity tap(ActivityController<MainActivity> dashboard, int title) {
        // The notification is found by its title string; get() fails the test when none with that
        // title is shown.
        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> app().getString(title).equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // The PendingIntent's saved intent is delivered to the dashboard, as a tap would deliver
        // it.
        return dashboard.newIntent(shadowOf(shown.contentIntent).getSavedIntent()).get();
    }

    private static String dialogTitle() {
        // Title of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void mediaSyncAndLowStorageOffersLeadToTheMediaSettings() throws Exception {
        // Plain login and setup, without the media wizard.
        logInAndSetUp();
        // photos only: videos are offered
        ListPreference media = mediaSettings().findPreference("MediaToSync");
        // callChangeListener runs first, as for a user's pick, and the value is stored only if the
        // listener accepts it.
        if (media.callChangeListener("1")) media.setValue("1");
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        // the checks are scheduled 10 s after the dashboard opens; the system then runs them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After the 10 s of main-looper time, the job services are run by hand, since nothing runs
        // scheduled jobs here.
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        // onStartJob with null parameters runs the media check directly; afterwards job 1013 must
        // still be pending for the same service.
        Robolectric.buildService(MediaSyncCheckJobService.class).create().get().onStartJob(null);
        assertEquals(MediaSyncCheckJobService.class.getName(), jobs.getPendingJob(1013).getService().getClassName());
        // The notification's intent makes the dashboard show the matching dialog, and its positive
        // button must lead to the settings screen.
        tap(dashboard, R.string.sync_media_title);
        assertEquals(app().getString(R.string.sync_media_title), dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        next(dashboard.get(), SettingsActivity.class);

        // storage 3 % free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 3_000, 3_000);
        // With 3,000 of 100,000 blocks both free and available, the data directory reads as 3 %
        // free when the storage check runs.
        Robolectric.buildService(StorageCheckJobService.class).create().get().onStartJob(null);
        // Job 1012 must remain scheduled for the storage check service.
        assertEquals(StorageCheckJobService.class.getName(), jobs.getPendingJob(1012).getService().getClassName());
        tap(dashboard, R.string.dialog_storageCheck_title);
        assertEquals(app().getString(R.string.dialog_storageCheck_title), dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        next(dashboard.get(), SettingsActivity.class);
    }
}
