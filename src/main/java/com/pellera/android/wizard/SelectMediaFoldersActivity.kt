/*
 * Lists the folders of the enabled media types, lets the user tick folders, and stores the ticked
 * folders before moving on to the next wizard step. onCreate builds the list and wires the
 * controls, the checkbox writes its preference as soon as it changes, and the button reads the
 * adapter's selection and saves it. The Up button returns to the media selection screen without
 * saving any folders.
 */
package com.pellera.android.wizard

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.pellera.android.R
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.Adapters
import com.pellera.android.app.MediaType
import com.pellera.android.app.Preferences
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.Tools
import com.pellera.android.toolkit.UITools

/**Activity for selecting folders to backup / synchronize
 * */
class SelectMediaFoldersActivity :AppCompatActivity()
{
    /**
     * Assigned in onCreate, and only the enabled types supply folders to the list.
     */
    private lateinit var mediaTypes :List<MediaType>

    private var folderListView :ListView? = null
    private var button :Button? = null

    private lateinit var prefs :Preferences

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.guide_select_sources)

        prefs = Preferences(this)

        val content = findViewById<View>(android.R.id.content)

        mediaTypes = MediaTools.getEnabledMediaTypes(prefs)

        val folders = MediaTools.getMediaTypeFolders(this, mediaTypes)

        // The third argument is an empty ArrayList, and content!! throws if the activity has no
        // content view.
        folderListView = UITools.createFolderListView(content!!, folders, ArrayList())
        AppTools.setListViewHeight(folderListView!!)

        val description = findViewById<TextView>(R.id.text)
        description.text = getString(R.string.mediaSync_settings_folders_description)

        val checkBox = findViewById<CheckBox>(R.id.checkBox)
        checkBox.setText(R.string.mediaSync_settings_newFolders_checkbox)
        // The stored value is set before the listener is attached, so this initial assignment does
        // not write back to prefs.
        checkBox.isChecked = prefs.addNewFoldersToBackup
        checkBox.visibility = View.VISIBLE

        checkBox.setOnCheckedChangeListener {
            _, isChecked ->
            prefs.addNewFoldersToBackup = isChecked
        }

        button = findViewById(R.id.button)
        button!!.setOnClickListener {

            // This cast throws ClassCastException if UITools attached any adapter other than
            // Adapters.FolderListAdapter.
            val folderListAdapter = folderListView!!.adapter as Adapters.FolderListAdapter
            val selectedFolders = folderListAdapter.selectedFolders

            // The ticked folders are saved under the key held in prefs.selectedMediaFoldersKey,
            // before the account list is refreshed and the next wizard activity starts.
            MediaTools.saveFolders(selectedFolders,prefs, prefs.selectedMediaFoldersKey)

            AccountsTools.actualizeAccountList(this)

            Activities.startNextWizardActivity(this, null)
        }
        button!!.visibility = View.VISIBLE

        val buttonDeactivated = findViewById<Button>(R.id.button_deactivated)
        buttonDeactivated.visibility = View.GONE

        val progressBar = findViewById<ProgressBar>(R.id.guide_progressbar)
        progressBar.progress = Tools.setGuideProgress(this, null)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            // This branch starts the media selection activity explicitly and finishes this one, so
            // the folder selection is not saved.
            android.R.id.home ->
            {
                startActivity(Intent(this, Activities.selectMediaActivity))
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
