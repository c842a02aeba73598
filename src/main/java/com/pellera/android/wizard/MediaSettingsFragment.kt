/*
 * Builds the media-sync settings screen from an XML resource. The photo and video switches are
 * turned on only when nothing is stored under their keys yet. The data-limit preference shows its
 * value as a formatted summary, and a change listener refreshes that summary each time the user
 * picks a new value.
 */
package com.pellera.android.wizard

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.pellera.android.AppResources
import com.pellera.android.app.Preferences
import com.pellera.android.toolkit.AppTools

class MediaSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(AppResources.xml.guide_media_settings, rootKey)

        val context = requireContext()
        val appPrefs = Preferences(context)

        // The cast throws if the preference under this key is not a SwitchPreference.
        val photoSync = findPreference<androidx.preference.Preference>(appPrefs.getPhotosSyncEnabledKey()) as SwitchPreference
        // Each switch is turned on only when no value has been stored earlier.
        if (preferenceManager.sharedPreferences?.contains(appPrefs.getPhotosSyncEnabledKey()) != true)
            photoSync.isChecked = true

        val videoSync = findPreference<androidx.preference.Preference>(appPrefs.getVideosSyncEnabledKey()) as SwitchPreference
        if (preferenceManager.sharedPreferences?.contains(appPrefs.getVideosSyncEnabledKey()) != true)
            videoSync.isChecked = true

        val mediaSyncLimitPref = findPreference<androidx.preference.Preference>(appPrefs.getMediaSyncDataLimitKey())
        val mediaDataLimit = appPrefs.getMediaSyncDataLimit()
        mediaSyncLimitPref.summary = AppTools.editLimitToShow(requireContext(), mediaDataLimit!!)
        // The summary is built from newValue because the stored value still holds the old one
        // while the listener runs. Returning true accepts the change so that it is saved.
        mediaSyncLimitPref.onPreferenceChangeListener =
            androidx.preference.Preference.OnPreferenceChangeListener { _, newValue ->
                mediaSyncLimitPref.summary = AppTools.editLimitToShow(requireContext(), newValue!!)
                true
            }
    }
}
