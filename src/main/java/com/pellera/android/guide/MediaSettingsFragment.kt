/*
 * Builds the guide's media settings screen from XML and turns the photo and video sync switches on
 * when no value is stored for them yet. It also keeps the data-limit preference's summary in step
 * with its value.
 */
package com.pellera.android.guide

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.pellera.android.R
import com.pellera.android.app.Preferences
import com.pellera.android.toolkit.AppTools

class MediaSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        setPreferencesFromResource(R.xml.guide_media_settings, s)
        val prefs = Preferences(context!!)
        val photosSyncEnabledPref =
                findPreference<Preference>(prefs.photosSyncEnabledKey) as SwitchPreference
        // Each media switch is set on when the guide shows this screen and no value is stored yet.
        if (preferenceManager.sharedPreferences?.contains(prefs.photosSyncEnabledKey) != true)
            photosSyncEnabledPref.isChecked = true
        val videosSyncEnabledPref =
                findPreference<Preference>(prefs.videosSyncEnabledKey) as SwitchPreference
        if (preferenceManager.sharedPreferences?.contains(prefs.videosSyncEnabledKey) != true)
            videosSyncEnabledPref.isChecked = true
        // The summary first shows the stored limit formatted by editLimitToShow. The listener
        // formats each new value the same way and returns true, so the preference library accepts
        // and stores the change.
        val dataLimit = findPreference<Preference>(prefs.mediaSyncDataLimitKey)
        dataLimit!!.summary =
                AppTools.editLimitToShow(context!!, prefs.mediaSyncDataLimit!!)
        dataLimit.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    dataLimit.summary = AppTools.editLimitToShow(context!!, newValue!!)
                    true
                }
    }
}
