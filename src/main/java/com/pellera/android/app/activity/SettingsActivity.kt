/*
 * Hosts a settings screen whose preference fragment shows the username, auto sync switches and a
 * sources list, with action bar buttons to save or cancel source changes. The activity puts a
 * SettingsFragment into its container on resume, then reaches into that fragment's
 * sourcesPreference for its adapter, changed flag, account list and default account spinner.
 * Because of this, onResume must run before the menu actions use settingsFragment. Inside the
 * fragment, a shared-preferences listener is registered in onCreatePreferences and removed in
 * onDestroy; it starts or stops syncing and keeps the auto sync summaries current.
 */
package com.pellera.android.app.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.pellera.android.R
import com.pellera.android.app.LabelledAccountInfoWithMeta
import com.pellera.android.app.Preferences
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.CustomSourcesPreference
import com.pellera.android.toolkit.Dialogs
import com.pellera.android.toolkit.SyncTools

class SettingsActivity() : AppCompatActivity() {

	/**
	 * Assigned only in onResume; the menu handlers dereference it with !!, so they rely on a
	 * fragment having been created there first.
	 */
	var settingsFragment : SettingsFragment? = null

	public class SettingsFragment : PreferenceFragmentCompat() {

		// The hosting activity; the fragment keeps no constructor argument, so the system can
		// recreate it after a rotation or process death.
		private val aContext: Context get() = requireActivity()

		lateinit var usernamePreference: Preference
		public var sourcesPreference: CustomSourcesPreference? = null
		private lateinit var prefs: Preferences

		private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
		private var sharedPreferences: SharedPreferences? = null

		private var errorDetected = false
		private var defaultAccountSpinner: Spinner? = null
		private var errorPreference: Preference? = null
		private var defaultAccountList: ListPreference? = null
		private var allCheckedAccounts: ArrayList<LabelledAccountInfoWithMeta>? = null
		private var checkedAccountsToWrite: ArrayList<LabelledAccountInfoWithMeta>? = null
		private var smsList: ListView? = null
		private var accountList: ListView? = null
		private var mediaList: ExpandableListView? = null
		private var adapter: ArrayAdapter<LabelledAccountInfoWithMeta>? = null
		private var defaultAccountCategory: PreferenceCategory? = null
		private var defaultAccountLabel: TextView? = null
		private var accountListLayout: View? = null
		private val toastShowed = ArrayList<LabelledAccountInfoWithMeta>()
		private var readOnlyAccountList: ExpandableListView? = null
		private var readOnlyAccountsExpanded = false
		private var defaultAccountPickerWasSet = false
		private var readOnlyAccountsButtonPreference: Preference? = null


		override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

			setPreferencesFromResource(R.xml.settings, rootKey)

			prefs = Preferences(aContext)
			// The !! throws if the stored credentials hold no username, so the screen cannot open
			// without one.
			val username = prefs.userId.credentials.username!!

			usernamePreference = findPreference<Preference>("Username")!!
			usernamePreference.setSummary(Html.fromHtml("<b>" + username + "</b>"))

			val autoSyncEnabledPreference: SwitchPreference = findPreference<Preference>("AutoSyncEnabled") as SwitchPreference
			val onlyOnWifiPreference = findPreference<Preference>("OnlyOnWifi")!!

			// Updates summaries and the Wi-Fi option's enabled state from the stored auto sync settings
			fun setAutoSyncOptionsAndSummaries (autoSyncEnabledPreference: SwitchPreference, onlyOnWifiPreference: Preference) {

				// Reads prefs.autoSyncPreferences on every call, so the summaries follow the
				// stored values rather than the widget state.
				val autoSyncPreferences = prefs.autoSyncPreferences
				var autoSyncEnabled = autoSyncPreferences.autoSyncEnabled
				autoSyncEnabledPreference.setSummary(if (autoSyncEnabled) R.string.autoSyncPrefs_title_enable_enabled else R.string.autoSyncPrefs_title_enable_disabled)
				onlyOnWifiPreference.setSummary(if (autoSyncPreferences.onlyOnWifi) R.string.autoSyncPrefs_summary_onlyOnWifi_disable else R.string.autoSyncPrefs_summary_onlyOnWifi_enable)
				// The Wi-Fi-only option matters only while auto sync is on, so it is disabled
				// whenever autoSyncEnabled is false.
				onlyOnWifiPreference.setEnabled(autoSyncEnabled)
			}

			// Fires for every key in the default shared preferences. Only the auto sync key starts
			// or stops syncing, but the summaries are refreshed on any change, which covers the
			// Wi-Fi-only key too.
			listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
				if (key == prefs.autoSyncEnabledKey) {
					if (prefs.autoSyncPreferences.autoSyncEnabled) {
						SyncTools.enableAutoSync(aContext)

					} else {
						SyncTools.disableAutoSync(aContext, prefs)
					}
				}

				setAutoSyncOptionsAndSummaries(autoSyncEnabledPreference, onlyOnWifiPreference)
			}
			// Initial pass so the summaries are correct before any change event arrives.
			setAutoSyncOptionsAndSummaries(autoSyncEnabledPreference, onlyOnWifiPreference)

			// The listener is kept in a field because SharedPreferences holds registered listeners
			// weakly, and a local lambda could be collected and stop firing.
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext)
			sharedPreferences!!.registerOnSharedPreferenceChangeListener(listener)

			// The cast throws if the "Sources" preference is missing or is not a
			// CustomSourcesPreference.
			sourcesPreference = findPreference<Preference>("Sources") as CustomSourcesPreference

		}

		override fun onDestroy() {

			super.onDestroy()

			// Guards against a fragment destroyed before onCreatePreferences assigned
			// sharedPreferences.
			if (sharedPreferences != null) {
				sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(listener)
				listener = null
			}
		}
	}


	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)
		setContentView(R.layout.frame_layout)
	}


	override fun onCreateOptionsMenu(menu: Menu): Boolean {

		val inflater = menuInflater
		inflater.inflate(R.menu.actionbar_menu, menu)
		return true
	}


	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		val itemId = item.itemId
		// The Up arrow goes through the same unsaved-changes check as cancel instead of leaving
		// directly.
		if (itemId == android.R.id.home) {
			askForCancel()
			return true
		}
		else if (itemId == R.id.save) {
			// Saving is refused while the sources adapter is empty, and the default-account error
			// message is shown instead.
			if (!settingsFragment!!.sourcesPreference!!.adapter!!.isEmpty) {
				val accountsSaved = this.saveCheckedAccounts(this)
				// The screen finishes only on a successful save. With no changes,
				// saveCheckedAccounts shows its own toast, returns false, and the screen stays
				// open.
				if (accountsSaved) {
					Toast.makeText(this, R.string.mediaSync_settings_saved, Toast.LENGTH_LONG).show()
					finish()
				}
			}
			else {
				Toast.makeText(this, R.string.login_defaultAccount_errorMessage, Toast.LENGTH_LONG).show()
			}
			return true
		}
		return super.onOptionsItemSelected(item)
	}


	private fun askForCancel() {

		// With pending source changes, the user confirms discarding them in a dialog; otherwise
		// this behaves like Back.
		if (settingsFragment!!.sourcesPreference!!.changed) {
			Dialogs.showCancelChangesDialog(this)
		}
		else {
			onBackPressed()
		}
	}


	/**
	 * Returns true only when there were changes and AccountsTools accepted them. Clearing changed
	 * on success lets onResume rebuild the fragment again and lets askForCancel skip the dialog.
	 */
	private fun saveCheckedAccounts(context: Context): Boolean {

		var returnMethod = false
		val preference = settingsFragment!!.sourcesPreference

		if (preference!!.changed) {
			returnMethod = AccountsTools.saveAccountsFromList(context, preference.prefs!!, preference.accountList,
					null, preference.defaultAccountSpinner)
			if (returnMethod) {
				// The default account error view is hidden after a successful save and shown when
				// saving fails, so it tracks the latest attempt.
				preference.defaultAccountError!!.setVisibility(View.GONE)
				preference.changed = false
			}
			else {
				preference.defaultAccountError!!.setVisibility(View.VISIBLE)
			}
		}
		else {
			Toast.makeText(this, R.string.settings_no_changes, Toast.LENGTH_LONG).show()
		}
		return returnMethod
	}


	override fun onResume() {

		super.onResume()
		// A resume builds a fresh fragment and replaces the one in the container, so
		// settingsFragment always refers to the fragment currently shown. Unsaved source changes
		// keep their fragment, so returning from another screen doesn't discard them.
		if (settingsFragment?.sourcesPreference?.changed != true) {
			settingsFragment = SettingsFragment()

			// replace rather than add keeps a single fragment in settings_container across
			// repeated resumes.
			getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, settingsFragment!!).commit()
		}

	}


}
