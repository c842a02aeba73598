package com.pellera.android.guide

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.pellera.android.R
import com.pellera.android.app.Preferences

/**
 * A simple [PreferenceFragmentCompat] subclass.
 */
class SmsSettingsFragment : PreferenceFragmentCompat()
{
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
    {
        setPreferencesFromResource(R.xml.guide_sms_settings, rootKey)
        Preferences(context!!)

        // periodic SMS sync is switched on by default in the guide
        val smsPeriodicSync = findPreference<Preference>("SmsSyncEnabled") as SwitchPreference
        // The switch is forced on each time the preferences are created, replacing any value
        // stored earlier.
        smsPeriodicSync.isChecked = true
    }

}
