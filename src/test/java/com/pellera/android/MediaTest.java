package com.pellera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;
import com.pellera.android.api.media.MD5;
import com.pellera.android.app.MediaFolder;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.Sync;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.TypeOfSync;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.wizard.SelectAccountsActivity;
import com.pellera.android.wizard.SelectMediaActivity;
import com.pellera.android.wizard.SelectMediaFoldersActivity;
import com.pellera.android.wizard.ThankYouActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Photos and videos: upload, restore, deletions, cancel, offers and the media plan (J27-J29, J32, J40, J45). */
public class MediaTest extends AppTest {

    @Before
    public void phone() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app());
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // the battery state the system keeps as a sticky broadcast: on battery
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        PhoneData.addContact("Ann Lee", "+420111222333", null, null);
    }

    private static byte[] bytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static String md5(byte[] b) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(b)));
    }

    /** Logged in, then through the wizard: every contact account, photos and videos on, the given folders chosen. */
    private static String logInWithMedia(String... folders) {
        String user = logIn();
        SelectAccountsActivity accounts = Robolectric.buildActivity(SelectAccountsActivity.class).setup().get();
        accounts.findViewById(R.id.button).performClick();
        SelectMediaActivity media = next(accounts, SelectMediaActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        media.findViewById(R.id.button).performClick();
        SelectMediaFoldersActivity step = next(media, SelectMediaFoldersActivity.class);
        ListView list = step.findViewById(R.id.groupList);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Arrays.asList(folders).contains(((MediaFolder) list.getAdapter().getItem(i)).getName()))
                list.getAdapter().getView(i, null, list).performClick();
        step.findViewById(R.id.button).performClick();
        next(step, ThankYouActivity.class);
        return user;
    }

    /** A manual sync as the app starts it (MainActivity with action SYNC), run by the sync service to its result. */
    private static MainActivity sync(SyncWay way) {
        Intent intent = new Intent(app(), MainActivity.class).setAction("SYNC")
                .putExtra("syncWay", way).putExtra("typeOfSync", TypeOfSync.manual);
        ServiceController<Sync.SyncService> service = Robolectric.buildService(Sync.SyncService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), Sync.SyncService.class), service.get().onBind(intent));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent started;
        // the start with the sync's extras, not MainActivity's binding
        while (!(started = shadowOf(app()).getNextStartedService()).hasExtra("syncWay")) ;
        service.withIntent(started).startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Map<String, JsonObject> serverFiles(String user) {
        return server.mediaFiles(user).stream().collect(Collectors.toMap(f -> f.get("displayName").getAsString(), Function.identity()));
    }

    @Test
    public void photosAndVideosOfChosenFoldersGoUpInChunksOnce() throws Exception {
        byte[] photo = bytes(3_000_000, 1), video = bytes(5_000_000, 2);
        PhoneData.addImage("DCIM/Camera", "a.jpg", photo);
        PhoneData.addVideo("DCIM/Camera", "v.mp4", video);
        PhoneData.addImage("Pictures/Screenshots", "s.jpg", bytes(1000, 3));
        String user = logInWithMedia("Camera");
        sync(SyncWay.twoWay);
        Map<String, JsonObject> files = serverFiles(user);
        assertEquals(List.of("a.jpg", "v.mp4"), files.keySet().stream().sorted().toList());
        assertEquals(md5(photo), files.get("a.jpg").get("etag").getAsString());
        assertEquals(3_000_000, files.get("a.jpg").get("byteSize").getAsLong());
        assertEquals(5_000_000, files.get("v.mp4").get("byteSize").getAsLong());
        assertArrayEquals(video, server.mediaContent(files.get("v.mp4").get("etag").getAsString()));
        assertEquals(5, server.chunksReceived(user));
        sync(SyncWay.twoWay);
        assertEquals(5, server.chunksReceived(user));
    }
}
