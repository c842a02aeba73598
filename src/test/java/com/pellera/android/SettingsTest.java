/*
 * Drives the settings screens the way a user would, then checks what they saved to Preferences and
 * what they changed elsewhere. The checks cover the scheduled jobs, the server's timers and the
 * server's media list. Each test seeds the phone with PhoneData and runs logInAndSetUp before it
 * opens a screen. Screens are built with Robolectric and changed through choose (from WizardTest),
 * direct list clicks or the save menu item. Screens that another screen opens are picked up with
 * next, and the preference helper reaches individual preferences inside the settings fragment.
 */
package com.pellera.android;

import static com.pellera.android.WizardTest.call;
import static com.pellera.android.WizardTest.choose;
import static com.pellera.android.WizardTest.otherPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.MediaType;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.RestCredentials;
import com.pellera.android.app.activity.MediaSyncFoldersActivity;
import com.pellera.android.app.activity.MediaSyncGroupListActivity;
import com.pellera.android.app.activity.MediaSyncSettingsActivity;
import com.pellera.android.app.activity.SettingsActivity;
import com.pellera.android.toolkit.GsonTools;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The settings screens, saving to Preferences what the sync later reads. */
public class SettingsTest extends AppTest {
    @Test
    public void sourcesUntickedInSettingsAreNoLongerSynced() throws Exception {
        // One contact sits in an account of type "com.google" and one has no account, so the
        // account list has a real account to untick.
        PhoneData.addContact("Ann Lee", "+420111", "ann@example.com", "com.google");
        PhoneData.addContact("Bob Lee", "+420222", null, null);
        // Telephony is declared before set-up, and the test then relies on the SMS and calls lists
        // each having a first row.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        logInAndSetUp();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Each list's first row starts ticked, and one item click on it unticks it.
        for (int list : new int[]{R.id.accountList, R.id.smsList, R.id.callsList}) {
            ListView rows = settings.findViewById(list);
            assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
            rows.performItemClick(rows.getChildAt(0), 0, 0);
        }
        // a short visit elsewhere keeps the unsaved changes
        controller.pause().resume();
        // Saving through the menu both stores the changes and finishes the screen.
        shadowOf(settings).clickMenuItem(R.id.save);
        assertTrue(settings.isFinishing());
        Preferences prefs = new Preferences(app());
        assertFalse(prefs.getAccountListString().contains("com.google"));
        // With the only account unticked, the default account is stored as the raw string
        // "null:null".
        assertEquals("null:null", prefs.getDefaultAccountInfoRaw());
        assertFalse(prefs.getSmsSyncEnabled() || prefs.getCallLogSyncEnabled());
    }

    @Test
    public void autoSyncSwitchSchedulesOrCancelsItsJobAndTheServerTimer() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        String user = logInAndSetUp();
        // rebuilt as after a rotation
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        // waitFor compares whole maps, so it passes only once the server holds exactly that one
        // timer for the user.
        choose(settings, "AutoSyncEnabled", false);
        waitFor(() -> server.timers(user).equals(Map.of("ChangesCheckTimer", 180)));
        // With auto sync off, pending job 1001 is gone and job 1011 is scheduled; turning it back
        // on swaps them.
        assertNull(jobs.getPendingJob(1001));
        assertNotNull(jobs.getPendingJob(1011));
        assertFalse(preference(settings, "OnlyOnWifi").isEnabled());

        choose(settings, "AutoSyncEnabled", true);
        waitFor(() -> server.timers(user).equals(Map.of("AutoSyncTimer", 120)));
        assertNotNull(jobs.getPendingJob(1001));
        assertNull(jobs.getPendingJob(1011));
        // OnlyOnWifi is set only after auto sync is back on, because it is disabled while auto
        // sync is off.
        choose(settings, "OnlyOnWifi", true);
        assertTrue(new Preferences(app()).getAutoSyncPreferences().getOnlyOnWifi());
    }

    @Test
    public void mediaSettingsSaveWhatTheMediaSyncReads() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        logInAndSetUp();
        MediaSyncSettingsActivity media = Robolectric.buildActivity(MediaSyncSettingsActivity.class).setup().recreate().get();
        // Choosing "2" for MediaToSync leads getEnabledMediaTypes to return only video, as the
        // later assertion checks.
        choose(media, "MediaToSync", "2");
        choose(media, "MediaSyncWifiLimitString", "100");
        choose(media, "MediaSyncDataLimitString", "10");
        // Groups starts disabled; the loop turns on all four switches, so the test does not single
        // out which of them enables it.
        assertFalse(preference(media, "Groups").isEnabled());
        for (String key : new String[]{"MediaSyncOnRoaming", "MediaSyncWhenCharging", "RemovingMedia", "RestoringMedia"}) {
            choose(media, key, true);
        }
        assertTrue(preference(media, "Groups").isEnabled());
        Preferences prefs = new Preferences(app());
        assertEquals(List.of(MediaType.video), MediaTools.INSTANCE.getEnabledMediaTypes(prefs));
        // Both limits are read back as the strings that were chosen.
        assertEquals("100", prefs.getMediaSyncWifiLimit());
        assertEquals("10", prefs.getMediaSyncDataLimit());
        assertTrue(prefs.getMediaSyncOnRoaming() && prefs.getMediaSyncWhenCharging());
        assertTrue(prefs.getMediaSyncRemoving() && prefs.getMediaSyncRestoring());
    }

    @Test
    public void mediaFolderUntickedIsNoLongerBackedUp() throws Exception {
        // Two images in different folders give the folder list two entries to start with.
        PhoneData.addImage("DCIM/Camera", "a.jpg", new byte[]{1});
        PhoneData.addImage("Pictures/Screenshots", "b.jpg", new byte[]{2});
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        logInAndSetUp();
        Preferences prefs = new Preferences(app());
        String key = prefs.getSelectedMediaFoldersKey();
        // The folder list is checked as a string by substring, so "Screenshots" matches even
        // though it is only part of that folder's stored path.
        assertTrue(prefs.getFolderList(key).contains("DCIM/Camera") && prefs.getFolderList(key).contains("Screenshots"));
        MediaSyncSettingsActivity media = Robolectric.buildActivity(MediaSyncSettingsActivity.class).setup().get();
        Preference folders = preference(media, "Folders");
        // The click listener is invoked directly instead of through a view click, and next then
        // picks up the folder screen it opened.
        folders.getOnPreferenceClickListener().onPreferenceClick(folders);
        MediaSyncFoldersActivity list = next(media, MediaSyncFoldersActivity.class);
        ListView rows = list.findViewById(R.id.groupList);
        // Clicking the first row unticks one of the two folders, so after the save the stored list
        // holds 1 entry.
        rows.getChildAt(0).performClick();
        shadowOf(list).clickMenuItem(R.id.save);
        assertEquals(1, GsonTools.INSTANCE.deSerializeFolderList(prefs.getFolderList(key)).size());
    }

    @Test
    public void mediaGroupChosenIsRestoredFromTheServer() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        String user = logInAndSetUp();
        // otherPhone from WizardTest is called for the same user with the name "Tablet", and the
        // test then picks the first row of the group list.
        otherPhone(user, "Tablet");
        MediaSyncSettingsActivity media = Robolectric.buildActivity(MediaSyncSettingsActivity.class).setup().get();
        choose(media, "RestoringMedia", true);
        Preference groups = preference(media, "Groups");
        groups.getOnPreferenceClickListener().onPreferenceClick(groups);
        MediaSyncGroupListActivity list = next(media, MediaSyncGroupListActivity.class);
        ListView rows = list.findViewById(R.id.groupList);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(list).clickMenuItem(R.id.save);
        RestCredentials device = new Preferences(app()).getDeviceId().getCredentials();
        // Polls the server's media list, authenticating with this phone's device credentials as
        // "name:password", until the list names p1.jpg.
        waitFor(() -> {
            try {
                return call("GET", "/media/device-basic/list", device.getUsername() + ":" + device.getPassword(), Map.of(), null)
                        .contains("p1.jpg");
            } catch (Exception e) {
                // A failed call is rethrown unchecked as an AssertionError that carries the cause.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void mediaGroupsScrolledOutOfViewKeepTheirChoice() throws Exception {
        PhoneData.addContact("Ann Lee", "+420111", null, null);
        String user = logInAndSetUp();
        // Twelve other phones make the group list longer than the rows it shows, which the loop
        // asserts.
        for (int i = 0; i < 12; i++) otherPhone(user, "Tablet" + i);
        MediaSyncSettingsActivity media = Robolectric.buildActivity(MediaSyncSettingsActivity.class).setup().get();
        choose(media, "RestoringMedia", true);
        Preference groups = preference(media, "Groups");
        // the last group is ticked at the bottom of the list, then the first at its top
        for (boolean last : new boolean[]{true, false}) {
            groups.getOnPreferenceClickListener().onPreferenceClick(groups);
            MediaSyncGroupListActivity list = next(media, MediaSyncGroupListActivity.class);
            ListView rows = list.findViewById(R.id.groupList);
            // Fewer children than items means some groups are scrolled out of view, which is the
            // case under test.
            assertTrue(rows.getChildCount() < rows.getCount());
            int position = last ? rows.getCount() - 1 : 0;
            // Idling the main looper after setSelection lets the list lay out rows around the new
            // position before a child is looked up.
            rows.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            // Children are indexed from the first visible row: with 13 groups and row 5 shown
            // first, position 12 is child 7.
            rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, 0);
            shadowOf(list).clickMenuItem(R.id.save);
        }
        Preferences prefs = new Preferences(app());
        // Two saved groups, one from each visit, show that the choice from the first visit
        // survived the second.
        assertEquals(2, GsonTools.INSTANCE.deSerializeGroupList(prefs.getGroupList(prefs.getSavedMediaGroupsListKey())).size());
    }

    /**
     * Looks the preference up in the fragment held by settings_container; the cast assumes a
     * PreferenceFragmentCompat, and an unknown key gives null.
     */
    private static Preference preference(FragmentActivity activity, String key) {
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference(key);
    }
}
