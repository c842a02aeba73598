/*
 * Lets the user pick which folders of the enabled media types are synced, and whether new folders
 * are added automatically. onCreate loads the available folders, keeps only the stored selections
 * still present on the device, and builds the checkbox list. A shared-preference listener is
 * registered in onCreate and unregistered in onDestroy. It sets changed when the changed-folders
 * key is written, and that flag decides whether leaving via Home asks to discard changes. Saving
 * writes the adapter's selection, refreshes the account list and finishes.
 */
package com.pellera.android.app.activity

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pellera.android.R
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.Adapters
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.MediaType
import com.pellera.android.app.Preferences
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.Dialogs
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.UITools

class MediaSyncFoldersActivity : AppCompatActivity() {
    private lateinit var prefs: Preferences
    var sharedPreferences: SharedPreferences? = null
    var listener: OnSharedPreferenceChangeListener? = null
    var folderListView: ListView? = null
    private lateinit var mediaTypes: List<MediaType>
    var changed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_list)
        val v = findViewById<View>(android.R.id.content)
        prefs = Preferences(this)
        mediaTypes = MediaTools.getEnabledMediaTypes(prefs)
        val folders = MediaTools.getMediaTypeFolders(this, mediaTypes)
        val oldSelectedIds = GsonTools.deSerializeFolderList(prefs.getFolderList(prefs.selectedMediaFoldersKey))
        // With no stored selection, every available folder starts selected. Otherwise the stored
        // entries themselves are kept, not the matching new ones, and a stored folder whose id is
        // null is matched by name only.
        val selectedFolders = if (oldSelectedIds !== null) {
            val ret = ArrayList<MediaFolder>()
            for (oldFolder in oldSelectedIds) {
                // folders are matched by id, or by name when the stored folder has no id
                if (folders.stream().anyMatch { fNew: MediaFolder -> if (oldFolder.id === null) fNew.name == oldFolder.name else fNew.id == oldFolder.id }) ret.add(oldFolder)
            }
            ret
        } else folders
        folderListView = UITools.createFolderListView(v, folders, selectedFolders)
        findViewById<TextView>(R.id.groupList_label).text = getString(R.string.mediaSync_settings_folders_description)
        val cb: CheckBox = findViewById<CheckBox>(R.id.checkBox)
        cb.setText(R.string.mediaSync_settings_newFolders_checkbox)
        cb.isChecked = prefs.addNewFoldersToBackup
        cb.visibility = View.VISIBLE
        // The new-folders checkbox writes its preference at once, independent of the Save action.
        cb.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> prefs.addNewFoldersToBackup = isChecked }
        findViewById<View>(R.id.line).visibility = View.VISIBLE

        listener = OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences?, key: String? ->
            if (key == prefs.changedMediaFoldersKey) {
                changed = true
            }
        }
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPreferences!!.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.actionbar_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // sharedPreferences is only set in onCreate, so this !! relies on onCreate having
        // completed.
        sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(listener)
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            askForCancel()
            true
        } else if (id == R.id.save) {
            // The selection is read from the list adapter, so the current on-screen choices are
            // what gets stored, not the previously saved list.
            val folders = (folderListView!!.adapter as Adapters.FolderListAdapter).selectedFolders
            MediaTools.saveFolders(folders.toList(), prefs, prefs.selectedMediaFoldersKey)
            AccountsTools.actualizeAccountList(this)
            Toast.makeText(this, R.string.mediaSync_settings_saved, Toast.LENGTH_LONG).show()
            changed = false
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Home shows the cancel dialog only when the listener has seen a write to the changed-folders
     * key; otherwise it behaves like Back.
     */
    private fun askForCancel() {
        if (changed) {
            Dialogs.showCancelChangesDialog(this)
        } else {
            onBackPressed()
        }
    }
}
