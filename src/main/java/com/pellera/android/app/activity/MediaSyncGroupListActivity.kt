package com.pellera.android.app.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pellera.android.R
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.Preferences
import com.pellera.android.toolkit.UITools

/**
 * Lets the user pick the other devices' media groups to restore, from the group list that
 * NetTools.getGroupListAndShow stored just before. The choice is saved only through the save menu
 * item.
 */
class MediaSyncGroupListActivity : AppCompatActivity() {
    private lateinit var prefs: Preferences
    private var groupListView: ListView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_list)
        prefs = Preferences(this)
        val v = findViewById<View>(android.R.id.content)
        groupListView = UITools.createGroupListView(v, MediaTools.getMediaGroups(prefs, false), prefs)
        // A tap anywhere on a row toggles its checkbox, as in the wizard.
        groupListView!!.setOnItemClickListener { _, row, _, _ ->
            val cb = row.findViewById<CheckBox>(R.id.checkBox)
            cb.isChecked = !cb.isChecked
        }
        findViewById<TextView>(R.id.groupList_label).text = getString(R.string.mediaSync_settings_title_groups)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.actionbar_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.save) {
            // Restoring stays on only when a group is checked; the settings screen listens for
            // the saved list and updates the devices to restore.
            MediaTools.saveOtherGroups(prefs, groupListView, true)
            val message = if (prefs.mediaSyncRestoring) R.string.mediaSync_settings_groupList_saved
            else R.string.mediaSync_settings_groupList_noOneSaved
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
