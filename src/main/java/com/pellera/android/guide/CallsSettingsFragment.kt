package com.pellera.android.guide

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.pellera.android.R
import com.pellera.android.app.Preferences

class CallsSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        setPreferencesFromResource(R.xml.guide_calls_settings, s)
        Preferences(context!!)
        // The switch is set checked when this screen is built and no value is stored yet.
        val preference = findPreference<Preference>("CallLogsSyncEnabled")
        if (preferenceManager.sharedPreferences?.contains("CallLogsSyncEnabled") != true)
            (preference as SwitchPreference).isChecked = true
    }
}
