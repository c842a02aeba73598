/*
 * Shows and edits the media sync settings: the activity shows a frame layout and, on each resume,
 * puts a new settings fragment into its container. The fragment turns the stored sync mode into
 * currentMediaToSync: "0" off, "1" photos, "2" videos, "3" both. When that list changes, the
 * fragment writes the photo and video flags and rebuilds the folders summary from saved folders
 * still found on the device. A shared-preference listener registered in onCreatePreferences
 * rewrites the option, folder and group summaries after each stored change, and onDestroy
 * unregisters it.
 */
package com.pellera.android.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pellera.android.AppResources
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.MediaGroup
import com.pellera.android.app.MediaType
import com.pellera.android.app.Preferences
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.NetTools
import com.pellera.android.ui.TileViewModel
import com.pellera.android.ui.TileViewModelFactory

class MediaSyncSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onResume replaces the contents of settings_container, so this layout has to provide a
        // view with that id.
        setContentView(AppResources.layout.frame_layout)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up arrow starts the main activity by an explicit intent and finishes this one,
            // then returns true so the event counts as handled.
            android.R.id.home -> {
                startActivity(Intent(this, Activities.mainActivity))
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only on first creation, so returning from the folders
        // screen builds a new fragment whose onCreatePreferences reads all stored values again;
        // the replaced fragment goes through onDestroy and drops its listener.
        supportFragmentManager
                .beginTransaction()
                .replace(AppResources.id.settings_container, MediaSyncSettingsFragment())
                .commit()
    }

    class MediaSyncSettingsFragment : PreferenceFragmentCompat() {

        // The hosting activity; the fragment keeps no constructor argument, so the system can
        // recreate it after a rotation or process death.
        private val aContext: Context get() = requireActivity()

        /**
         * setSyncOptions passes this value to setValueIndex via toInt, so it must hold a numeric
         * string that indexes an existing list entry.
         */
        private var currentMediaToSync: String = "0"

        /**
         * Scoped to this fragment and used only when the saved groups key changes.
         */
        private var viewModel: TileViewModel? = null

        // "-1" means no choice has been stored yet, so it is derived from the photo/video flags
        private fun getCurrentMediaToSync(preferences: Preferences,
                                          photosEnabled: Boolean,
                                          videosEnabled: Boolean): String = when (val preference = preferences.mediaToSync) {
            "-1" -> {
                // Example: photos on and videos off gives "1", and neither on gives "0"; any
                // stored value other than "-1" is returned unchanged.
                when {
                    photosEnabled && videosEnabled -> "3"
                    photosEnabled && !videosEnabled -> "1"
                    !photosEnabled && videosEnabled -> "2"
                    else -> "0"
                }
            }
            else -> preference!!
        }

        /**
         * Keeps only the saved folders that the device still reports for the media types of the
         * current mode; mode "0" or an unknown mode passes an empty type list.
         */
        private fun getSavedFolders(preferences: Preferences): List<MediaFolder> {
            val mediaTypes: List<MediaType> = when (currentMediaToSync) {
                "0" -> emptyList()
                "1" -> listOf(MediaType.photo)
                "2" -> listOf(MediaType.video)
                "3" -> listOf(MediaType.photo, MediaType.video)
                else -> emptyList()
            }
            val key = preferences.getFolderList(preferences.selectedMediaFoldersKey)
            val folders: List<MediaFolder>? = GsonTools.deSerializeFolderList(key)
            val devices: List<MediaFolder> = MediaTools.getMediaTypeFolders(aContext, mediaTypes)
            val result: MutableList<MediaFolder> = mutableListOf()
            folders?.forEach { folder ->
                if (devices.any { if (folder.id != null) it.id == folder.id else it.name == folder.name }) {
                    result.add(folder)
                }
            }
            return result
        }

        private fun refreshSummary(preference: Preference,
                                   photosEnabled: Boolean,
                                   videosEnabled: Boolean,
                                   foldersList: List<MediaFolder>) {
            // The summary is set in layers: folder text, then the description if that text is
            // empty, then the "no folders" text for mode "0"; the media-count check below can
            // override all of these.
            var summaryText = AppTools.getFolderListText(foldersList)
            if (summaryText == "") {
                summaryText = getString(AppResources.string.mediaSync_settings_folders_description)
            }

            preference.summary = summaryText
            if (currentMediaToSync == "0") {
                preference.summary = getString(AppResources.string.mediaSync_settings_no_folders)
            }
            preference.isEnabled = currentMediaToSync != "0"
            val photosCount = MediaTools.getMediaFilesCount(aContext, MediaType.photo)
            val videosCount = MediaTools.getMediaFilesCount(aContext, MediaType.video)
            // Example: photos only with 0 photos disables the item; both enabled with 0 photos and
            // 5 videos matches no clause and stays enabled; neither flag set disables it whatever
            // the counts.
            if (((photosCount == 0) && photosEnabled && !videosEnabled)
                    || ((videosCount == 0) && videosEnabled && !photosEnabled)
                    || ((photosCount == 0) && photosEnabled && (videosCount  == 0) && videosEnabled)
                    || (!videosEnabled && !photosEnabled)) {
                preference.summary = getString(AppResources.string.mediaSync_settings_no_folders)
                preference.isEnabled = false
            } else {
                // The click listener is attached only on this branch and stays attached
                // afterwards, but a disabled preference receives no clicks.
                preference.setOnPreferenceClickListener {
                    startActivity(
                        Intent(
                            aContext,
                            Activities.mediaSyncFoldersActivity
                        )
                    )
                    true
                }
                preference.isEnabled = true
            }

        }

        /**
         * Called once at creation and again from the shared-preference listener after any key
         * change, so every summary follows the stored values.
         */
        private fun setSyncOptions(mediaToSync: ListPreference,
                                   preferences: Preferences,
                                   wifiLimit: Preference,
                                   dataLimit: Preference,
                                   removing: Preference,
                                   restoring: Preference,
                                   groups: Preference,
                                   roaming: Preference,
                                   charging: Preference) {
            // Any mode other than "0" to "2" shows the "all" label.
            val mediaSummary: String = when (currentMediaToSync) {
                "0" -> aContext.getString(AppResources.string.mediaSync_off_label)
                "1" -> aContext.getString(AppResources.string.mediaSync_photos_label)
                "2" -> aContext.getString(AppResources.string.mediaSync_videos_label)
                "3" -> aContext.getString(AppResources.string.mediaSync_all_label)
                else -> aContext.getString(AppResources.string.mediaSync_all_label)
            }
            mediaToSync.setValueIndex(currentMediaToSync.toInt())
            mediaToSync.summary = mediaSummary
            // One variable carries both limits in turn; each value is formatted by
            // editLimitToShow.
            var wifiTime = preferences.mediaSyncWifiLimit
            wifiLimit.summary = AppTools.editLimitToShow(aContext, wifiTime!!)
            wifiTime = preferences.mediaSyncDataLimit
            dataLimit.summary = AppTools.editLimitToShow(aContext, wifiTime!!)
            // The summary names the opposite action: when removing is on, the "disable" text is
            // shown, and the other toggles below follow the same pattern.
            if (preferences.mediaSyncRemoving) {
                removing.setSummary(AppResources.string.mediaSync_settings_summary_removing_disable)
            } else {
                removing.setSummary(AppResources.string.mediaSync_settings_summary_removing_enable)
            }
            if (preferences.mediaSyncRestoring) {
                restoring.setSummary(AppResources.string.mediaSync_settings_summary_restoring_disable)
            } else {
                restoring.setSummary(AppResources.string.mediaSync_settings_summary_restoring_enable)
            }
            // Group selection can be used only while restoring is on.
            groups.isEnabled = preferences.mediaSyncRestoring
            if (preferences.mediaSyncOnRoaming) {
                roaming.setSummary(AppResources.string.mediaSync_label_roaming_disable)
            } else {
                roaming.setSummary(AppResources.string.mediaSync_label_roaming_enable)
            }
            if (preferences.mediaSyncWhenCharging) {
                charging.setSummary(AppResources.string.mediaSync_label_charging_disable)
            } else {
                charging.setSummary(AppResources.string.mediaSync_label_charging_enable)
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            viewModel = ViewModelProvider(this, TileViewModelFactory()).get(TileViewModel::class.java)

            val prefs = Preferences(aContext)
            // This runs before the limits are read, so setSyncOptions formats values that have
            // already been converted.
            AppTools.convertOldIntLimit(prefs)
            setPreferencesFromResource(AppResources.xml.mediasync_settings, rootKey)
            // The cast requires the item under mediaToSyncKey in the XML to be a ListPreference.
            val mediaToSync = findPreference<Preference>(prefs.mediaToSyncKey) as ListPreference
            val removing = findPreference<Preference>(prefs.mediaSyncRemovingKey)!!
            val restoring = findPreference<Preference>(prefs.mediaSyncRestoringKey)!!
            val roaming = findPreference<Preference>(prefs.mediaSyncOnRoamingKey)!!
            val charging = findPreference<Preference>(prefs.mediaSyncWhenChargingKey)!!
            val wifiLimit: Preference? = findPreference(prefs.mediaSyncWifiLimitKey)
            val dataLimit: Preference? = findPreference(prefs.mediaSyncDataLimitKey)
            val foldersPref = findPreference<Preference>("Folders")!!
            val groupsPref = findPreference<Preference>("Groups")!!
            // These locals are captured by the change listener, so the values it assigns carry
            // over to later changes.
            var photosEnabled = prefs.photosSyncEnabled
            var videosEnabled = prefs.videosSyncEnabled
            currentMediaToSync = getCurrentMediaToSync(prefs, photosEnabled, videosEnabled)

            // The listener sets both flags and the captured locals first, and only then filters
            // folders, so getSavedFolders sees the new mode. Example: "2" leaves only video
            // folders. Returning true lets the ListPreference store newValue.
            mediaToSync.setOnPreferenceChangeListener { _, newValue ->
                currentMediaToSync = newValue.toString()
                if (newValue == "0") {
                    prefs.photosSyncEnabled = false
                    prefs.videosSyncEnabled = false
                    photosEnabled = false
                    videosEnabled = false
                } else if (newValue == "1") {
                    prefs.photosSyncEnabled = true
                    prefs.videosSyncEnabled = false
                    photosEnabled = true
                    videosEnabled = false
                } else if (newValue == "2") {
                    prefs.photosSyncEnabled = false
                    prefs.videosSyncEnabled = true
                    photosEnabled = false
                    videosEnabled = true
                } else if (newValue == "3") {
                    prefs.photosSyncEnabled = true
                    prefs.videosSyncEnabled = true
                    photosEnabled = true
                    videosEnabled = true
                }
                AccountsTools.actualizeAccountList(aContext)
                val foldersList = getSavedFolders(prefs)
                refreshSummary(foldersPref, photosEnabled, videosEnabled, foldersList)
                true
            }

            // The groups summary lists a saved group only if the restore list has the same id with
            // activeDevice false. Example: saved A and B, restore list A inactive and B active, so
            // only A is shown. A stored "[]" skips parsing.
            val SavedGroupsValue = prefs.getGroupList(prefs.savedMediaGroupsListKey)
            val groupListText = if (SavedGroupsValue != "[]") {
                val restoreGroupList = GsonTools.deSerializeGroupList(prefs.getGroupList(prefs.mediaGroupsListKey)) ?: mutableListOf()
                val savedGroupsList = GsonTools.deSerializeGroupList(SavedGroupsValue)
                val displayText: MutableList<MediaGroup> = mutableListOf()
                savedGroupsList?.forEach { savedGroup ->
                    restoreGroupList.find { it.id == savedGroup.id && !it.activeDevice}?.let {
                        displayText.add(it)
                    }
                }
                // An empty text falls back to the default groups summary.
                AppTools.getGroupListText(aContext, displayText).ifEmpty { getString(AppResources.string.mediaSync_settings_summary_groups) }
            } else getString(AppResources.string.mediaSync_settings_summary_groups)
            groupsPref.summary = groupListText
            groupsPref.setOnPreferenceClickListener {
                // Passes the hosting activity to getGroupListAndShow, so this fragment has to be
                // hosted by an Activity.
                NetTools.getGroupListAndShow(aContext as Activity)
                true
            }

            // Kept in a field because SharedPreferences holds registered listeners only weakly,
            // and a listener held by nothing else could be collected.
            listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                setSyncOptions(mediaToSync, prefs, wifiLimit!!, dataLimit!!, removing, restoring, groupsPref, roaming, charging)
                // setSyncOptions above runs for every key; only the folder and group keys also
                // rebuild their own summaries.
                when (key) {
                    prefs.selectedMediaFoldersKey -> {
                        // Unlike refreshSummary, this path neither filters by device folders nor
                        // applies the media-count check.
                        selectedFolders = GsonTools.deSerializeFolderList(prefs.getFolderList(key))
                        val summaryText = AppTools.getFolderListText(selectedFolders)
                        foldersPref.summary = if (summaryText == "") {
                            getString(AppResources.string.mediaSync_settings_folders_description)
                        } else {
                            summaryText
                        }
                    }
                    prefs.savedMediaGroupsListKey -> {
                        val groupsList = prefs.getGroupList(prefs.savedMediaGroupsListKey)
                        val list = GsonTools.deSerializeGroupList(groupsList!!)
                        var summary = AppTools.getGroupListText(aContext, list)
                        if (summary == "") { summary = getString(AppResources.string.mediaSync_settings_summary_groups) }
                        groupsPref.summary = summary
                        // After the summary is updated, the view model receives the device id and
                        // the raw saved group list.
                        viewModel?.updateDevicesToRestore(aContext, prefs.deviceId!!, prefs.getGroupList(prefs.savedMediaGroupsListKey))
                    }
                }
            }
            // The listener fires only for changes written to the default SharedPreferences.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext)
            sharedPreferences?.registerOnSharedPreferenceChangeListener(listener)
            // Summaries are filled once here after registration; later updates come from the
            // listener.
            setSyncOptions(mediaToSync, prefs, wifiLimit!!, dataLimit!!, removing, restoring, groupsPref, roaming, charging)
            val foldersList = getSavedFolders(prefs)
            refreshSummary(foldersPref, photosEnabled, videosEnabled, foldersList)
        }

        var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
        var sharedPreferences: SharedPreferences? = null
        private var selectedFolders: List<MediaFolder>? = null
        override fun onDestroy() {
            super.onDestroy()
            // The listener must be unregistered before the field is cleared, or the same instance
            // could not be passed to unregister.
            sharedPreferences?.unregisterOnSharedPreferenceChangeListener(listener)
            listener = null
        }
    }
}
