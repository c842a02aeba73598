/*
 * Guide step where the user picks which accounts to sync and which one is the default. onCreate
 * binds the views and starts contacts authorization when that permission is missing. onResume
 * reloads the sorted accounts each time, rebuilds the default-account spinner and the checkable
 * account list, and resets the selection to every account. A row click passes the spinner adapter,
 * checkedAccounts and the default box to UITools to add or remove that account. actualizeButton
 * then shows either the continue button or the deactivated button with an error. Continue moves to
 * the next guide activity only when saving the selection succeeds.
 */
package com.pellera.android.guide

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pellera.android.R
import com.pellera.android.app.Adapters
import com.pellera.android.app.LabelledAccountInfoWithMeta
import com.pellera.android.app.Preferences
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.Dialogs
import com.pellera.android.toolkit.Permissions
import com.pellera.android.toolkit.Tools
import com.pellera.android.toolkit.UITools

class SelectAccountsActivity : AppCompatActivity() {

    var prefs: Preferences? = null
    var accountListView: ListView? = null
    var button: Button? = null
    var buttonDeactivated: Button? = null
    var view: View? = null
    private var text: TextView? = null
    /**
     * The same list instance goes to the list adapter and to UITools on every click. It is created
     * once in onCreate and only cleared and refilled afterwards, never replaced.
     */
    private var checkedAccounts: ArrayList<LabelledAccountInfoWithMeta?>? = null
    private var defaultAccountBox: LinearLayout? = null
    private var defaultAccountSpinner: Spinner? = null
    /**
     * This is the spinner's adapter, not the list's; its count decides which buttons
     * actualizeButton shows.
     */
    private var adapter: ArrayAdapter<LabelledAccountInfoWithMeta>? = null
    private var defaultAccountError: TextView? = null
    private var errorMessage: View? = null

    /**
     * Every call passes this activity. A count above zero shows the help text and continue button;
     * a count of 0 hides them and shows the error view and deactivated button instead.
     */
    private fun actualizeButton(activity: SelectAccountsActivity) {
        if (activity.adapter!!.count > 0) {
            activity.text?.visibility = View.VISIBLE
            activity.button!!.visibility = View.VISIBLE
            activity.errorMessage!!.visibility = View.GONE
            activity.buttonDeactivated!!.visibility = View.GONE
        } else {
            activity.text?.visibility = View.GONE
            activity.button!!.visibility = View.GONE
            activity.errorMessage!!.visibility = View.VISIBLE
            activity.buttonDeactivated!!.visibility = View.VISIBLE
        }
    }

    private fun saveCheckedAccounts(context: Context): Boolean {
        return AccountsTools.saveAccountsFromList(context, prefs!!, accountListView, null, defaultAccountSpinner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The permission check does not return early, so the layout below is still built after
        // authorization is started.
        if (!Permissions.isContactsPermissionGranted(this)) {
            Activities.startGuideAuthWithAction(this, "ACTION_GO_TO_CONTACTS_AUTH")
        }

        setContentView(R.layout.guide_select_sources)
        prefs = Preferences(this)
        view = findViewById<View>(android.R.id.content)
        text = findViewById<View>(R.id.text) as TextView?
        accountListView = findViewById<View>(R.id.groupList) as ListView?
        defaultAccountBox = findViewById<View>(R.id.defaultAccount_box) as LinearLayout?
        button = findViewById<View>(R.id.button) as Button?
        button!!.setOnClickListener {
            if (saveCheckedAccounts(this)) {
                Activities.startNextGuideActivity(this, null)
            }
        }
        buttonDeactivated = findViewById<View>(R.id.button_deactivated) as Button?
        // set help text for default account
        errorMessage = findViewById<View>(R.id.defaultAccount_error)
        defaultAccountError = errorMessage?.findViewById(R.id.message)
        if (defaultAccountError != null) {
            defaultAccountError!!.text = getString(R.string.login_defaultAccount_errorMessage)
        }
        // Created here once; onResume relies on it being non-null when it clears and refills it.
        checkedAccounts = ArrayList<LabelledAccountInfoWithMeta?>()
        // progress
        val progress = findViewById<View>(R.id.guide_progressbar) as ProgressBar
        progress.progress = Tools.setGuideProgress(this, null)
    }

    override fun onResume() {
        super.onResume()
        // get accounts from storage
        val accounts = try {
            AccountsTools.getSortedAccounts(this, false)
        } catch (e: Exception) {
            e.printStackTrace()
            listOf<LabelledAccountInfoWithMeta>()
        }
        // check accounts
        if (accounts.isEmpty()) {
            // Setup continues after the dialog, so the spinner and list are still built from the
            // empty list.
            Dialogs.showNoAccountToSyncDialog(this, prefs!!)
        }
        // set defaultAccount spinner
        defaultAccountSpinner = UITools.createDefaultAccountSpinner(this, view!!, prefs!!, accounts)
        defaultAccountSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Every spinner selection is saved right away rather than when continue is
                // pressed.
                AccountsTools.saveDefaultAccount(defaultAccountSpinner!!, prefs!!)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        adapter = defaultAccountSpinner!!.adapter as ArrayAdapter<LabelledAccountInfoWithMeta>
        // The default-account box is made visible only when the spinner holds at least two
        // entries.
        if (adapter!!.count > 1) {
            defaultAccountBox!!.visibility = View.VISIBLE
        }

        // init checked accounts at startup
        checkedAccounts?.clear()
        // Each resume resets checkedAccounts to all loaded accounts, so earlier unchecks are not
        // kept here.
        for (item in accounts) {
            checkedAccounts?.add(item)
        }
        // set up accounts list view in the UI
        val listAdapter = Adapters.createAccountListAdapter(this, accounts, checkedAccounts!!)
        accountListView!!.adapter = listAdapter
        accountListView!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent, v, position, id ->
                    // Toggle checkbox
                    val check = v!!.findViewById<CheckBox>(R.id.checkBox)
                    val item =
                            accountListView!!.adapter.getItem(position) as LabelledAccountInfoWithMeta
                    // The checkbox's current state decides the direction: a checked row becomes
                    // unchecked and is removed, otherwise it is checked and added.
                    if (check.isChecked) { // test prev. state
                        check.isChecked = false
                        UITools.removeAccount(
                                adapter!!, checkedAccounts, item, defaultAccountBox!!)
                    } else {
                        check.isChecked = true
                        UITools.addAccount(adapter!!, checkedAccounts, item, defaultAccountBox!!)
                    }
                    // The buttons are refreshed after each toggle, because add or remove may
                    // change the spinner adapter's count.
                    actualizeButton(this)
                }
        actualizeButton(this)
    }
}
