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
        // The switch is turned on only when no value has been stored earlier.
        if (preferenceManager.sharedPreferences?.contains("SmsSyncEnabled") != true)
            smsPeriodicSync.isChecked = true
    }

}
