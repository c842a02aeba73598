/*
 * Provides the wizard screen where the user picks the accounts to sync and a default account.
 * onCreate sends the user to the contacts-permission guide if needed, turns SMS and call-log sync
 * on, and binds the views. onResume rebuilds the account list and the default-account spinner each
 * time the screen shows, starting with every account checked. Row clicks toggle a checkbox and
 * pass the account and the spinner adapter to UITools. actualizeButton then uses the adapter count
 * to show either the continue button or the error text with the deactivated button.
 */
package com.pellera.android.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AbsSpinner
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
import com.pellera.android.AppResources
import com.pellera.android.app.Adapters
import com.pellera.android.app.LabelledAccountInfoWithMeta
import com.pellera.android.app.Preferences
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.Dialogs
import com.pellera.android.toolkit.Permissions
import com.pellera.android.toolkit.Tools
import com.pellera.android.toolkit.UITools
import java.util.ArrayList

class SelectAccountsActivity : AppCompatActivity() {
    /**
     * Passed to the list adapter as the checked set; onResume clears it and refills it with all
     * accounts.
     */
    private var checkedAccounts: ArrayList<LabelledAccountInfoWithMeta>? = null
    var view: View? = null
    var accountListView: ListView? = null
    var button: Button? = null
    var buttonDeactivated: Button? = null
    private var adapter: ArrayAdapter<LabelledAccountInfoWithMeta>? = null
    private var defaultAccountBox: LinearLayout? = null
    private var defaultAccountError: TextView? = null
    private var errorMessage: View? = null
    private var defaultAccountSpinner: Spinner? = null
    private var text: TextView? = null
    var prefs: Preferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // the contacts permission is requested here if it is missing
        if (!Permissions.isContactsPermissionGranted(this)) Activities.startGuideAuthWithAction(
            this,
            "ACTION_GO_TO_CONTACTS_AUTH"
        )

        setContentView(AppResources.layout.guide_select_sources)
        prefs = Preferences(this)
        // set sms and callLog sync to true by default
        prefs!!.setSmsSyncChecked(true)
        prefs?.setCallLogSyncChecked(true)
        view = this.findViewById(android.R.id.content)
        text = this.findViewById(AppResources.id.text)
        accountListView = this.findViewById(AppResources.id.groupList)

        defaultAccountBox = findViewById(AppResources.id.defaultAccount_box);
        button = this.findViewById(AppResources.id.button)
        // The wizard moves on only when saving reports success; otherwise the user stays here.
        button!!.setOnClickListener {
            if (saveCheckedAccounts(this)) {
                Activities.startNextWizardActivity(this, null)
            }
        }
        buttonDeactivated = this.findViewById(AppResources.id.button_deactivated)

        errorMessage = findViewById(AppResources.id.defaultAccount_error)
        // defaultAccountError stays null when the layout has no error box, and the safe call below
        // then sets no text.
        defaultAccountError = if (errorMessage != null)
            errorMessage!!.findViewById(AppResources.id.message) else null
        defaultAccountError?.text = getString(AppResources.string.login_defaultAccount_errorMessage)

        // Created here so that onResume can clear and refill it.
        checkedAccounts = ArrayList()

        val progressBar = findViewById<ProgressBar>(AppResources.id.guide_progressbar)
        progressBar.progress = Tools.setGuideProgress(this, null)
    }

    /**
     * defaultAccountSpinner is assigned in onResume, which runs before any button click can reach
     * this.
     */
    private fun saveCheckedAccounts(context: Context) =
        AccountsTools.saveAccountsFromList(context, prefs!!, accountListView,
            null, defaultAccountSpinner)


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Up navigation starts the activity held in Activities.selectAccountsActivity and finishes
        // this one.
        if (id == android.R.id.home) {
            startActivity(Intent(this, Activities.selectAccountsActivity))
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {

        super.onResume()
        // A failure to read accounts is logged and treated as an empty list, which then shows the
        // no-account dialog.
        val accounts: List<LabelledAccountInfoWithMeta> = try {
            AccountsTools.getSortedAccounts(this@SelectAccountsActivity, false)
        }catch (e:Exception){
            e.printStackTrace()
            ArrayList()
        }
        if (accounts.isEmpty()) {
            Dialogs.showNoAccountToSyncDialog(this, prefs!!)
        }
        // The spinner is created anew on every resume, so its listener has to be attached again
        // below.
        this.defaultAccountSpinner = UITools.createDefaultAccountSpinner(this, view!!,
            prefs!!, accounts)
        this.defaultAccountSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                // Each selection is saved at once, so the default account is stored without
                // waiting for the continue button.
                AccountsTools.saveDefaultAccount(defaultAccountSpinner!!, prefs!!)
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }

        // The cast assumes the spinner holds an ArrayAdapter. Row clicks pass this same adapter to
        // UITools, and actualizeButton counts it.
        adapter = (defaultAccountSpinner as AbsSpinner).adapter as ArrayAdapter<LabelledAccountInfoWithMeta>
        // With two spinner items the box is made visible; with one, this code leaves its
        // visibility unchanged.
        if (adapter!!.count > 1) {
            defaultAccountBox!!.visibility = View.VISIBLE
        }
        // Every account starts checked; for example, three accounts give three checked entries.
        checkedAccounts?.clear()
        for (checkedAccount: LabelledAccountInfoWithMeta in accounts) {
            checkedAccounts?.add(checkedAccount)
        }
        val addAccountListAdapter = Adapters.createAccountListAdapter(this, accounts, checkedAccounts!!)
        this.accountListView!!.adapter = addAccountListAdapter
        AppTools.setListViewHeight(accountListView!!)
        this.accountListView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
            val checkBox = v!!.findViewById<CheckBox>(AppResources.id.checkBox)
            val meta = accountListView!!.adapter.getItem(position) as LabelledAccountInfoWithMeta
            // The checkbox is flipped by hand, and its state before the click decides whether the
            // account is removed or added.
            if (checkBox.isChecked) {
                checkBox.isChecked = false
                UITools.removeAccount(adapter!!, checkedAccounts, meta, defaultAccountBox!!)
            } else {
                checkBox.isChecked = true
                UITools.addAccount(adapter!!, checkedAccounts, meta, defaultAccountBox!!)
            }
            // Checked again after each toggle because the toggle passes the adapter to UITools,
            // and its count decides which buttons show.
            actualizeButton(this)
        }
        actualizeButton(this)
    }

    /**
     * With a count of 0 the text and continue button are hidden and the error and deactivated
     * button are shown; any count of 1 or more does the reverse.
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
}
