/*
 * Builds and wires Android views for the account, media-folder, media-group and sync-result
 * screens. It fills adapters and list views from account lists and preferences, sets checkbox,
 * colour and visibility state, and builds vertical layouts of sync counts. The media list's click
 * handlers write the photo and video sync flags into Preferences and save them through
 * AccountsTools.saveMediaToSync after every click. The sync-result path goes from
 * createSyncResultView to createRefusedMediaSummary, createRefusedView and createSyncSummary. Each
 * of these ends in addViewItem, which appends one inflated row at a time to the same LinearLayout,
 * so the order of calls sets the order of rows. Account entries are matched by name plus type
 * throughout, not by object identity.
 */
package com.pellera.android.toolkit

import android.accounts.AccountManager
import android.accounts.AuthenticatorDescription
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.CountDownTimer
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox

import com.pellera.android.R
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.AccountInfoWithMeta
import com.pellera.android.app.Adapters
import com.pellera.android.app.Changes
import com.pellera.android.app.LabelledAccountInfoWithMeta
import com.pellera.android.app.MediaFileModification
import com.pellera.android.app.MediaFileSyncSummary
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.MediaGroup
import com.pellera.android.app.MediaType
import com.pellera.android.app.ModificationType
import com.pellera.android.app.PimType
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestSyncResultAdvanced
import com.pellera.android.app.SyncRawSummary
import com.pellera.android.app.SyncSummary
import com.pellera.android.app.SyncWay

import java.util.Objects

/**
 * Stateless singleton: every member takes the view, context or preferences it needs as parameters,
 * so nothing is kept between calls and the methods can be called in any order.
 */
object UITools {

    /**
     * Adds checkedAccount to the default-account adapter and to the optional backing list, unless
     * an entry with the same name and type is already in the adapter. It then shows the
     * default-account box once the adapter holds more than one entry. It only ever makes the box
     * visible; removeAccount is the method that hides it again.
     */
    fun addAccount(adapter: ArrayAdapter<LabelledAccountInfoWithMeta>, accountList: ArrayList<LabelledAccountInfoWithMeta>?,
                   checkedAccount: LabelledAccountInfoWithMeta, defaultAccountBox: View) {
        val localizedAccount: LabelledAccountInfoWithMeta
        // An account with both type and name null is replaced by a copy whose name and type are
        // the literal text "null", keeping its item count, upload flag and label, so the name/type
        // matching and the "sim" checks below get non-null text.
        if (checkedAccount.type == null && checkedAccount.name == null)
            localizedAccount = LabelledAccountInfoWithMeta("null", "null", checkedAccount.itemsCount, checkedAccount.supportsUploading, checkedAccount.label)
        else
            localizedAccount = checkedAccount
        var alreadyInList = false
        // Linear scan of the adapter by name and type. When the adapter is empty the range 0..-1
        // is empty, so the account counts as new.
        for (i in 0..adapter.count - 1) {
            val existingAccount = adapter.getItem(i) as LabelledAccountInfoWithMeta
            if (existingAccount.name == localizedAccount.name && existingAccount.type == localizedAccount.type) {
                alreadyInList = true // account already exists on list
                break
            }
        }
        if (alreadyInList.not()) {
            // Accounts whose name or type contains the lowercase text "sim" are never added, for
            // example type "sim" or name "sim1". The check is case-sensitive, so "SIM" still
            // passes.
            if (localizedAccount.name!!.contains("sim").not() && localizedAccount.type!!.contains("sim").not()) {
                adapter.add(localizedAccount)
                // The backing list changes only together with the adapter, so both hold the same
                // entries as long as callers change them only through addAccount and
                // removeAccount.
                accountList?.add(localizedAccount)
            }
        }
        // Example: after a second distinct account is added, count is 2 and the box becomes
        // visible. With a single entry the box keeps whatever visibility it already had.
        if (adapter.count > 1) {
            defaultAccountBox.visibility = LinearLayout.VISIBLE // more than one account to show
        }
    }

    /**
     * For each field error, looks up its container id by the error key, shows that container and
     * writes the message into the container's R.id.message child. Keys with no mapped id are
     * skipped silently. Containers of fields without errors are left as they are, so callers clear
     * old errors first with hideErrorMessages.
     */
    fun displayErrors(view: View, errorTextViewIdsMap: Map<String, Int>, fieldErrors: Map<String, String>) {
        for (entry in fieldErrors.entries) {
            val errorViewId = errorTextViewIdsMap[entry.key]
            if (errorViewId != null) {
                // The mapped id names a LinearLayout container, not the text view itself; the
                // message text view is looked up inside it.
                val errorTextView = view.findViewById<LinearLayout>(errorViewId)
                errorTextView.visibility = View.VISIBLE
                val messageView = errorTextView.findViewById<TextView>(R.id.message)
                messageView.text = entry.value
            }
        }
    }

    /**
     * Shows the custom toast layout with the string resource warningRef, centred vertically. It
     * re-shows the toast on every one-second tick until toastDuration milliseconds have passed,
     * then cancels it. This lets a message stay up longer than a single Toast duration allows.
     */
    fun showWarningToast(context: Context, parentLayout: View, warningRef: Int, toastDuration: Long) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // When a non-null root is passed, LayoutInflater.inflate(int, ViewGroup) attaches the
        // inflated layout to that root and returns the root. When the R.id.customToast lookup
        // gives null, the inflated layout itself is returned.
        val layout = inflater.inflate(R.layout.custom_toast,
                parentLayout.findViewById<ViewGroup>(R.id.customToast)) as ViewGroup

        val toast = Toast(context)
        toast.view = layout
        val text = layout.findViewById<View>(R.id.customToast_text) as TextView
        text.setText(warningRef)

        // Zero offsets keep the toast horizontally centred as well as vertically centred.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        // CountDownTimer posts its callbacks through a Handler, so this must run on a thread with
        // a Looper, such as the main thread. Example: toastDuration 3500 gives ticks at about 0,
        // 1, 2 and 3 seconds, each calling show again, and then onFinish cancels the toast.
        object : CountDownTimer(toastDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                toast.show() // keep showing the toast until the timer finishes
            }

            override fun onFinish() {
                // Cancelling at the end hides a toast that is still showing and drops any queued
                // re-show from the last tick.
                toast.cancel()
            }
        }.start()
    }

    /**
     * Counterpart to displayErrors. Setting GONE rather than INVISIBLE means the hidden containers
     * take no space in the layout.
     */
    fun hideErrorMessages(view: View, errorTextViewIds: Collection<Int>) {
        for (id in errorTextViewIds) {
            val errorTextView = view.findViewById<LinearLayout>(id)
            errorTextView.visibility = View.GONE
        }
    }

    /**
     * Returns null when there are no valid device accounts, so callers must handle a missing list.
     * Otherwise it attaches an account adapter, with saved accounts marked, to R.id.accountList
     * and adjusts the list's height through AppTools.setListViewHeight.
     */
    fun createAccountList(view: View, savedAccounts: ArrayList<LabelledAccountInfoWithMeta>): ListView? {
        val context = view.context
        val validAccounts = AccountsTools.getSortedAccounts(context, false)
        if (validAccounts.size == 0)
            return null
        val accountListAdapter = Adapters.createAccountListAdapter(context, validAccounts, savedAccounts)
        val accountListView = view.findViewById<ListView>(R.id.accountList) as ListView
        accountListView.adapter = accountListAdapter
        // The height is set only after the adapter is attached, so the adjustment runs with the
        // rows present.
        AppTools.setListViewHeight(accountListView)
        return accountListView
    }

    /**
     * Wraps the single call-log account in a one-item adapter. Any exception, including a null
     * account reaching the !! below, makes the method return null instead of throwing.
     */
    fun createCallLogAdapter(view: View, savedAccounts: List<LabelledAccountInfoWithMeta>): ArrayAdapter<LabelledAccountInfoWithMeta>? {
        val context: Context = view.context
        try {
            val callLogAccount: LabelledAccountInfoWithMeta? = AccountsTools.createCallLogAccount(context)
            return Adapters.createAccountListAdapter(context, listOf(callLogAccount!!), savedAccounts)
        } catch (ex: Exception) {
            return null
        }
    }

    /**
     * Attaches a folder adapter to R.id.groupList. createGroupListView uses the same id, so
     * whichever of the two runs last on a given view decides that list's adapter.
     */
    fun createFolderListView(view: View, allFolders: List<MediaFolder>, savedFolders: MutableList<MediaFolder>): ListView {
        val folderListAdapter = Adapters.createFolderListAdapter(view, allFolders, savedFolders)
        val folderListView = view.findViewById<ListView>(R.id.groupList) as ListView
        folderListView.adapter = folderListAdapter
        return folderListView
    }

    /**
     * Shows media groups as checkable rows in R.id.groupList. A row is checked when
     * MediaTools.isGroupSaved finds the group in the list saved in preferences. The label is the
     * group name with any part in parentheses cut off, and the info line shows the item count.
     */
    fun createGroupListView(parentView: View, groups: Array<MediaGroup>, prefs: Preferences): ListView {
        val parentLayoutContext: Context = parentView.context

        val groupListAdapter: ArrayAdapter<MediaGroup> = object : ArrayAdapter<MediaGroup>(parentLayoutContext, R.layout.account_list, groups) {
            // The inflater and saved list are created once per adapter, not per row. Kotlin runs
            // property initializers and init blocks in the order written, so both are ready before
            // any getView call.
            val layoutInflater: LayoutInflater = parentLayoutContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val savedGroupList: List<MediaGroup>
            // Reuses convertView when the list offers a recycled row and inflates
            // R.layout.account_list otherwise. Every text, colour and checkbox value is then set
            // again, so a recycled row never keeps another group's state.
            private fun getView(position: Int, convertView: View?, parent: ViewGroup, createNewAccountList: Boolean): View {
                val view: View = convertView ?: layoutInflater.inflate(R.layout.account_list, parent, false)
                val group = getItem(position)
                val itemView = view.findViewById<CheckBox>(R.id.checkBox)
                // getItem returns a group for every position the list asks for, so the !! holds
                // for normal binding.
                itemView.isChecked = MediaTools.isGroupSaved(group!!, savedGroupList)
                // Example: "Camera (12)" becomes "Camera", because the text is cut at the first "
                // (". A name without " (" is used whole. An empty name shows the "other" group
                // string.
                val label: String = if (group.name != "") {
                    if (group.name!!.contains(" ("))
                        group.name!!.substring(0, group.name!!.indexOf(" (", 0, false)) // cut off the part in parentheses
                    else
                        group.name!! // not empty, use the group name
                } else
                    parentLayoutContext.getString(R.string.mediaSync_settings_groups_other)
                // fill layout with group names
                val mediaGroupLabelView = view.findViewById<TextView>(R.id.label_view)
                // Size, typeface and colour are set in code on every bind because this layout is
                // shared with account rows, which style these views differently.
                mediaGroupLabelView.textSize = 15f
                mediaGroupLabelView.setTypeface(null, Typeface.BOLD)
                mediaGroupLabelView.text = label
                mediaGroupLabelView.setTextColor(Color.DKGRAY)
                // display item count on the layout
                val displayText = parentLayoutContext.getString(R.string.login_count) + ": " + group.count
                val mediaGroupInfoView = view.findViewById<TextView>(R.id.info_view)
                mediaGroupInfoView.textSize = 13f
                mediaGroupInfoView.text = displayText
                mediaGroupInfoView.setTextColor(Color.GRAY)
                return view
            }

            // The public override forwards to the private overload with a fixed true flag.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return getView(position, convertView, parent, true)
            }

            // Reads the saved groups as JSON from preferences under savedMediaGroupsListKey. When
            // nothing is stored it falls back to an empty list, so no row starts checked.
            init {
                val groupsJson = prefs.getGroupList(prefs.savedMediaGroupsListKey)
                savedGroupList = groupsJson?.let { GsonTools.deSerializeGroupList(it) } ?: ArrayList()
            }
        }
        val groupListView = parentView.findViewById<ListView>(R.id.groupList) as ListView
        groupListView.adapter = groupListAdapter
        return groupListView
    }

    /**
     * Returns an adapter with the single SMS account only on devices that report
     * FEATURE_TELEPHONY. Otherwise it returns null.
     */
    fun createSmsAdapter(view: View, savedAccounts: List<LabelledAccountInfoWithMeta>): ArrayAdapter<LabelledAccountInfoWithMeta>? {
        val context: Context = view.context
        val hasTelephone: Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        var smsAdapter: ArrayAdapter<LabelledAccountInfoWithMeta>? = null
        if (hasTelephone) { // SMS only on devices with telephony
            try {
                val smsAccount: LabelledAccountInfoWithMeta? = AccountsTools.createSmsAccount(context)
                // If creating the account or the adapter throws, including a null account reaching
                // !!, the exception is swallowed and smsAdapter stays null.
                smsAdapter = Adapters.createAccountListAdapter(context, listOf(smsAccount!!), savedAccounts)
            } catch (ex: Exception) {
            }
        }
        // Null here means either that the device has no telephony or that building the SMS entry
        // failed; callers cannot tell the two apart.
        return smsAdapter
    }

    /**
     * Builds an expandable list with one "media" group and two children, photos and videos, whose
     * counts come from MediaTools. Click handlers flip the checkboxes and the photo and video
     * flags in prefs, expand or collapse the group, and save both flags after every click. Any
     * exception during setup returns null instead of a list.
     */
    fun createMediaList(context: Context, view: View, prefs: Preferences): ExpandableListView? {
        // The screen is recognised by the simple class name of the context. On the register screen
        // both flags are reset to false before the list is built, so the list starts collapsed
        // with both children off.
        if (context.javaClass.simpleName == "RegisterActivity") // default checkbox state if register activity
        {
            prefs.photosSyncEnabled = false
            prefs.videosSyncEnabled = false
        }
        // The media label view is shown or hidden only when the context's class name is
        // SettingsActivity; on other screens it is left unchanged.
        val expandableTextView = view.findViewById<TextView>(R.id.media_settings_label)// media view label

        try {
            val photosCount: Int = MediaTools.getMediaFilesCount(context, MediaType.photo)
            val videosCount: Int = MediaTools.getMediaFilesCount(context, MediaType.video)
            // The group count is the sum of both media counts. Example: 120 photos and 8 videos
            // give a group count of 128.
            val mediaAccount = LabelledAccountInfoWithMeta("media", "media", photosCount + videosCount, true,
                    context.getString(R.string.mediaSync_media_label))
            val photosAccount = LabelledAccountInfoWithMeta("photos", "photos", photosCount, true,
                    context.getString(R.string.mediaSync_photos_label)) // photos subtree
            val videosAccount = LabelledAccountInfoWithMeta("videos", "videos", videosCount, true,
                    context.getString(R.string.mediaSync_videos_label)) // videos subtree
            // The photos and videos entries become the group's two children, at child positions 0
            // and 1, in this order.
            val mediaAdapter = Adapters.createMediaExpandableAdapter(context, mediaAccount, arrayOf(photosAccount, videosAccount))
            val mediaListView = view.findViewById<ExpandableListView>(R.id.mediaList) as ExpandableListView
            mediaListView.setAdapter(mediaAdapter)

            // Child click: the handler flips the child's checkbox itself and sets the matching
            // flag. It then updates the group checkbox, which it reaches through
            // mediaListView.getChildAt(groupPosition). getChildAt counts currently laid-out rows,
            // so this finds the group row while the single group is the first row shown.
            mediaListView.setOnChildClickListener({ parent: ExpandableListView, v: View,
                                                    groupPosition: Int, childPosition: Int, id: Long ->
                val childCheckBox = v.findViewById<CheckBox>(R.id.checkBox)
                // The clicked child's account name, "photos" or "videos", decides which preference
                // flag changes.
                val selectedAccount = mediaAdapter!!.getChild(groupPosition, childPosition) as AccountInfoWithMeta
                // Code to switch off group checkbox by child
                val groupLayout = mediaListView.getChildAt(groupPosition)
                val groupCB = groupLayout.findViewById<CheckBox>(R.id.checkBox)

                // Example: photos on, videos off. Unchecking photos leaves both flags false, so
                // the group checkbox is cleared, the group collapses and, on the settings screen,
                // the label is hidden.
                if (childCheckBox.isChecked) { // if child checkbox is checked
                    childCheckBox.isChecked = false // change the checkbox state
                    if (selectedAccount.name == "photos")
                        prefs.photosSyncEnabled = false
                    else if (selectedAccount.name == "videos")
                        prefs.videosSyncEnabled = false
                    // Comparing the OR with != true is the same as both flags being false.
                    if ((prefs.photosSyncEnabled || prefs.videosSyncEnabled) != true) { // both values are false
                        groupCB.isChecked = false // switch off the parent group checkbox
                        parent.collapseGroup(groupPosition)
                        if (context.javaClass.simpleName == "SettingsActivity")
                            expandableTextView.visibility = View.GONE
                    }
                } else {
                    childCheckBox.isChecked = true // change the checkbox state
                    if (selectedAccount.name == "photos")
                        prefs.photosSyncEnabled = true
                    else if (selectedAccount.name == "videos")
                        prefs.videosSyncEnabled = true
                    // With only the photos and videos children built above, one flag has just been
                    // set true, so checking a child always checks the group and expands it.
                    if ((prefs.photosSyncEnabled || prefs.videosSyncEnabled) == true) { // at least one value is true then expand
                        groupCB.isChecked = true // switch on the parent group checkbox
                        parent.expandGroup(groupPosition)
                    }
                }
                // Both flags are saved after every child click. Returning false reports the click
                // as not handled by this listener.
                AccountsTools.saveMediaToSync(prefs, prefs.photosSyncEnabled, prefs.videosSyncEnabled)
                false
            })

            // Group click: both flags follow the group checkbox together, for example checking the
            // group turns on photos and videos. Returning false lets ExpandableListView run its
            // default handling, which expands or collapses the group.
            mediaListView.setOnGroupClickListener({ parent, groupView, groupPosition, id ->
                val groupCheckBox = groupView.findViewById<CheckBox>(R.id.checkBox)
                if (groupCheckBox.isChecked) { // if checkbox is checked:
                    // Unchecking the group clears both flags at once, whatever the children showed
                    // before.
                    prefs.photosSyncEnabled = false
                    prefs.videosSyncEnabled = false
                    groupCheckBox.isChecked = false // change the checkbox state
                    if (context.javaClass.simpleName == "SettingsActivity")
                        expandableTextView.visibility = View.GONE
                } else {
                    prefs.photosSyncEnabled = true
                    prefs.videosSyncEnabled = true
                    groupCheckBox.isChecked = true // change the checkbox state
                    if (context.javaClass.simpleName == "SettingsActivity")
                        expandableTextView.visibility = View.VISIBLE
                }
                // Saved on every group click, in the same way as for child clicks, so the stored
                // flags always match the last click.
                AccountsTools.saveMediaToSync(prefs, prefs.photosSyncEnabled, prefs.videosSyncEnabled)
                false
            })

            // Expanding or collapsing changes how many rows are shown, so the list height is
            // recalculated after each change.
            mediaListView.setOnGroupExpandListener { groupPosition ->
                AppTools.setListViewHeight(mediaListView)
            }
            mediaListView.setOnGroupCollapseListener { groupPosition -> AppTools.setListViewHeight(mediaListView) }

            // if any check on optional media is checked (photos and videos) then expand group
            if ((prefs.photosSyncEnabled || prefs.videosSyncEnabled)) {
                // Initial state: when either flag is already on, the single group (position 0)
                // starts expanded, and on the settings screen the label is shown.
                mediaListView.expandGroup(0)
                // if its a SettingsActivity show media list label view, photos + videos group name
                if (context.javaClass.simpleName == "SettingsActivity")
                    expandableTextView.visibility = View.VISIBLE
            }
            // The listeners capture prefs, context and the label view, so those objects stay
            // reachable as long as the list view does.
            return mediaListView
        } catch (ex: Exception) {
            return null
        }
    }

    /** Shows spinner containing list of accounts which support uploading. */
    fun createDefaultAccountSpinner(context: Context, view: View, prefs: Preferences, savedAccounts: List<LabelledAccountInfoWithMeta>?): Spinner {
        val layout = view
        // Only accounts that support uploading and whose type is neither "sms" nor "media" are
        // offered. A null savedAccounts gives an empty spinner.
        val supportUploadingAccounts = arrayListOf<LabelledAccountInfoWithMeta>()
        savedAccounts?.let {
            for (account in savedAccounts) {
                if (account.supportsUploading && account.type != "sms" && account.type != "media") { // skip sms and media accounts
                    supportUploadingAccounts.add(account)
                }
            }
        }
        // The adapter is built from the filtered list, so spinner positions are indexes into
        // supportUploadingAccounts.
        val defaultAccountSpinnerAdapter = Adapters.createDefaultAccountSpinnerAdapter(context, supportUploadingAccounts)
        val spinner = layout.findViewById<View>(R.id.defaultAccount_spinner) as Spinner
        spinner.adapter = defaultAccountSpinnerAdapter

        // The box is only made visible here and is never hidden, so its starting visibility comes
        // from the layout.
        if (supportUploadingAccounts.size > 1) // for more than one account, display the box
            layout.findViewById<LinearLayout>(R.id.defaultAccount_box).visibility = LinearLayout.VISIBLE
        // then select the spinner item based in the preference value
        var posVal = -1
        var counter = 0
        // The saved default is matched by name and type, and its index in the filtered list is
        // selected. Example: filtered list [A, B, C] with saved default B gives posVal 1. If no
        // entry matches, the spinner keeps its default selection. With no saved default and
        // exactly one entry, that entry is selected.
        val savedDefaultAccount = prefs.getDefaultAccountInfoWithMeta() // saved default account
        if (savedDefaultAccount != null) {
            for (i in supportUploadingAccounts) {
                if (i.name == savedDefaultAccount.name && i.type == savedDefaultAccount.type) {
                    posVal = counter
                    break
                }
                counter++
            }
            if (posVal >= 0)
                spinner.setSelection(posVal)
        } else if (supportUploadingAccounts.size == 1)
            spinner.setSelection(0) // set first one if only one item exists
        return spinner
    }

    /** Removes account from the default account spinner adapter. */
    fun removeAccount(adapter: ArrayAdapter<LabelledAccountInfoWithMeta>, accountList: ArrayList<LabelledAccountInfoWithMeta>?,
                      checkedAccount: LabelledAccountInfoWithMeta, defaultAccountBox: View) {
        // Finds the adapter entry matching checkedAccount by name and type, then removes it from
        // the adapter and from the optional backing list. Any exception is logged under
        // Tools.LOG_TAG instead of being thrown.
        try {
            // get adapter index position by its label name - name and type fields
            var accountPosition = -1
            // The labelled loop breaks at the first match, so if there are duplicates only the
            // first one is removed.
            loop@ for (i in 0..adapter.count - 1) {
                val item = adapter.getItem(i) as LabelledAccountInfoWithMeta
                if (item.name == checkedAccount.name && item.type == checkedAccount.type) {
                    accountPosition = i
                    break@loop
                }
            }
            // remove the item at this position
            val accountItem = adapter.getItem(accountPosition) as LabelledAccountInfoWithMeta // get account item from spinner
            if (accountPosition != -1) {
                adapter.remove(accountItem)
                // The object taken from the adapter is the one removed from accountList, so this
                // removal depends on the list's own equality check for that object.
                accountList?.remove(accountItem)
            }
            // The box is hidden exactly when one entry remains. Example: going from 2 entries to 1
            // hides it; reaching 0 leaves it as it was.
            if (adapter.count == 1)
                defaultAccountBox.visibility = LinearLayout.GONE // remove box view if only one item exists
        } catch (ex: Exception) {
            Log.e(Tools.LOG_TAG, "Settings: removeAccount: not in default account spinner!")
        }
    }

    /**
     * Fills a row's label and info text from the account. Accounts without upload support get a
     * read-only note added to the info text and, unless plainForm is true, grey text instead of
     * black.
     */
    fun setAccountsFields(view: View, account: LabelledAccountInfoWithMeta, plainForm: Boolean) {
        val context = view.context
        val accountDescription: String
        // read-only note for accounts without upload support
        accountDescription = if (account.supportsUploading) ""
        else Tools.getHtmlWithoutP(context, R.string.readonlyAccountInfo)

        // String.format fills the accountInfo template with the item count and the read-only note,
        // which is empty for uploading accounts.
        val accInfoStr = Tools.getHtmlWithoutP(context, R.string.accountInfo)
        val plainAccInfo = String.format(accInfoStr, account.itemsCount.toString(), accountDescription)
        // Html.fromHtml turns the markup into styled text. If parsing throws, the info becomes
        // empty text instead of failing the row.
        val accountInfo: CharSequence = try {
            Html.fromHtml(plainAccInfo)
        } catch (ex: Exception) {
            ""
        }
        // remove line breaks from the formatted text
        var accountInfoText = accountInfo.toString().replace("\n", "")
        // find text view by its id and set account label
        val mainLabel = view.findViewById<TextView>(R.id.label_view)
        mainLabel.text = account.label
        // For these types the formatted text is replaced by a plain count with a trailing space.
        // Example: an sms entry with 57 items shows the login_count string followed by ": 57 ".
        when (account.type) {
            // special account types show only the item count
            "phonecalls", "photos", "videos", "sms", "media" -> {
                accountInfoText = context.getString(R.string.login_count) + ": " + account.itemsCount + " "
            }
        }
        val infoView = view.findViewById<TextView>(R.id.info_view)
        infoView.text = accountInfoText
        // Color for label
        if (plainForm.not()) {
            val color: Int
            color = if (account.supportsUploading)
                Color.BLACK
            else
                Color.GRAY
            val colorSec: Int
            colorSec = if (account.supportsUploading)
                Color.BLACK
            else
                Color.GRAY
            mainLabel.setTextColor(color)
            infoView.setTextColor(colorSec)
        }
    }

    /**
     * Checks the row's checkbox when any saved account has the same type and name, and unchecks it
     * otherwise. Setting the state on every call means a recycled row never keeps a stale check.
     */
    fun restoreSavedCheckboxes(view: View, account: LabelledAccountInfoWithMeta, savedAccounts: List<LabelledAccountInfoWithMeta>) {
        val checkBox = view.findViewById<AppCompatCheckBox>(R.id.checkBox)
        var accountChecked = false
        if (Objects.nonNull(savedAccounts)) // check only if the list exists
            for (savedAccount in savedAccounts) {
                if (savedAccount.type == account.type && savedAccount.name == account.name) {
                    accountChecked = true
                    break
                }
            }
        checkBox.isChecked = accountChecked
    }

    /**
     * Looks up an authenticator for account.type among AccountManager's registered authenticator
     * types. When one is found, its small icon is loaded from that package's resources, and any
     * failure while loading hides the image. Types with no authenticator get built-in icons chosen
     * by type.
     */
    fun setIconToAccount(view: View, account: LabelledAccountInfoWithMeta, ignoreIcon: Boolean) {
        // All account types
        val accountManager = AccountManager.get(view.context)
        val accTypes = accountManager.authenticatorTypes
        // Builds a map from authenticator type to description. If two authenticators report the
        // same type, toMap keeps the last one.
        val accTypesMap: Map<String?, AuthenticatorDescription> = accTypes.map {
            it.type to it
        }.toMap()
        val mapAuthenticator = accTypesMap.get(account.type)
        val imageView = view.findViewById<ImageView>(R.id.image_view)

        if (mapAuthenticator != null) {
            try {
                // getResourcesForApplication throws NameNotFoundException when the package is
                // absent, which the catch below turns into a hidden image.
                val packageContext = view.context.packageManager.getResourcesForApplication(mapAuthenticator.packageName)
                var drawable = packageContext.getDrawable(mapAuthenticator.smallIconId)
                // minimumWidth is in pixels. Example: an icon 72 pixels wide is rescaled to a
                // 48x48 bitmap. Drawables that are not BitmapDrawable fail the cast and go to the
                // catch, which hides the image.
                if (drawable.minimumWidth != 48) {
                    val bitmapOrig = (drawable as BitmapDrawable).bitmap
                    val bitmapScaled = Bitmap.createScaledBitmap(bitmapOrig, 48, 48, true)
                    drawable = BitmapDrawable(packageContext, bitmapScaled)
                }
                imageView.setImageDrawable(drawable)
                // Set to VISIBLE explicitly because a recycled row may have had its image hidden
                // by an earlier failure.
                imageView.visibility = View.VISIBLE
            } catch (infonotfoundException: Exception) { // no icon associated with account type
                imageView.visibility = View.GONE
            }
        } else {
            val res = view.context.getResources()
            // The default icon is used for any type not listed below. Videos also get a 3-pixel
            // left padding.
            var resId = R.drawable.ic_menu_allfriends // default icon
            when (account.type) {
                "photos" -> resId = android.R.drawable.ic_menu_gallery
                "videos" -> {
                    resId = android.R.drawable.ic_menu_slideshow
                    imageView.setPadding(3, 0, 0, 0)
                }
                "sms" -> resId = android.R.drawable.sym_action_email
                "media" -> resId = android.R.drawable.ic_menu_camera
                "phonecalls" -> resId = android.R.drawable.ic_menu_call
            }
            imageView.setImageDrawable(res.getDrawable(resId))
        }
    }

    /** Prepares a vertical layout with rows showing sync summary counts next to labels. */

    fun createSyncResultView(context: Context, input: RestSyncResultAdvanced, showMediaSize: Boolean, hideSyncHistoryMsg: Boolean): View {
        // Sections are added in a fixed order: refused media, changes on the device, changes on
        // the server, then the new-folder note. Each change header appears only when
        // Tools.computeChangesFromSummary reports a positive total for that side. Inside a
        // section, each type adds rows only for its nonzero counts.
        val summaryContacts: SyncSummary? = input!!.summaryContacts
        val summarySms: SyncSummary? = input!!.summarySms
        val summaryPhotos: MediaFileSyncSummary? = input!!.summaryPhotos
        val summaryVideos: MediaFileSyncSummary? = input.summaryVideos
        val summaryCalllog: SyncSummary? = input!!.summaryCallLogs
        // --------- Setup Layout ---------
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.VERTICAL
        val inflater = LayoutInflater.from(context)

        // --------- Refused transfer for media files ---------
        if (summaryPhotos != null || summaryVideos != null)
            // Runs when either media summary exists. createRefusedMediaSummary adds nothing unless
            // the refused counts in both directions add up to more than zero.
            createRefusedMediaSummary(context, inflater, ll, input)
        // --------- Updated at device ---------
        if (Tools.computeChangesFromSummary(input, Changes.client) > 0) {
            val errorHeader = TextView(context)
            errorHeader.text = context.getString(R.string.sync_success_notification_device) + ":"
            errorHeader.setTypeface(null, Typeface.BOLD)
            errorHeader.setTextColor(Color.BLACK)
            errorHeader.setPadding(10, 10, 10, 10)
            errorHeader.setLines(1)
            ll.addView(errorHeader)

            // Each type block runs only when that type has a device-side summary.
            // createSyncSummary then skips rows whose count is zero.
            if (summaryContacts?.client != null) {
                val createdMsg = Tools.editText(context, PimType.contact, summaryContacts.client!!.created, "", R.string.sync_items_created, false, SyncWay.fromServer)
                val updatedMsg = Tools.editText(context, PimType.contact, summaryContacts.client!!.updated, "", R.string.sync_items_updated, false, SyncWay.fromServer)
                val deletedMsg = Tools.editText(context, PimType.contact, summaryContacts.client!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromServer)
                createSyncSummary(inflater, ll, summaryContacts.client, createdMsg, updatedMsg, deletedMsg)
            }
            if (summarySms?.client != null) {
                val createdMsg = Tools.editText(context, PimType.sms, summarySms.client!!.created, "", R.string.sync_items_created, false, SyncWay.fromServer)
                val deletedMsg = Tools.editText(context, PimType.sms, summarySms.client!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromServer)
                createSyncSummary(inflater, ll, summarySms.client, createdMsg, createdMsg, deletedMsg)
            }
            if (summaryCalllog?.client != null) {
                val createdMsg = Tools.editText(context, PimType.phonecall, summaryCalllog.client!!.created, "", R.string.sync_items_created, false, SyncWay.fromServer)
                val deletedMsg = Tools.editText(context, PimType.phonecall, summaryCalllog.client!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromServer)
                createSyncSummary(inflater, ll, summaryCalllog.client, createdMsg, createdMsg, deletedMsg)
            }
            // With showMediaSize, the created and updated messages use the size-bearing strings
            // and the byte totals from totalBytes, which must then be non-null. Without it, an
            // empty size text and the plain strings are used. The deleted message never shows a
            // size.
            if (summaryPhotos?.client != null) {
                val createdMsg = Tools.editText(context, PimType.photo, summaryPhotos.client!!.created,
                        if (showMediaSize) {
                            Tools.getMediaBytesToString(summaryPhotos.totalBytes!!.created)
                        } else "",
                        if (showMediaSize) {
                            R.string.sync_media_created_size
                        } else {
                            R.string.sync_items_created
                        },
                        false, SyncWay.fromServer)
                val updatedMsg = Tools.editText(context, PimType.photo, summaryPhotos.client!!.updated,
                        if (showMediaSize) {
                            Tools.getMediaBytesToString(summaryPhotos.totalBytes!!.updated)
                        } else "",
                        if (showMediaSize) {
                            R.string.sync_media_updated_size
                        } else {
                            R.string.sync_items_updated
                        },
                        false, SyncWay.fromServer)
                val deletedMsg = Tools.editText(context, PimType.photo, summaryPhotos.client!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromServer)
                createSyncSummary(inflater, ll, summaryPhotos.client, createdMsg, updatedMsg, deletedMsg)
            }
            // Same logic as the photo block, using the video summary and its byte totals.
            if (summaryVideos?.client != null) {
                val createdMsg = Tools.editText(context, PimType.video, summaryVideos.client!!.created,
                        if (showMediaSize) {
                            Tools.getMediaBytesToString(summaryVideos.totalBytes!!.created)
                        } else "",
                        if (showMediaSize) {
                            R.string.sync_media_created_size
                        } else {
                            R.string.sync_items_created
                        },
                        false, SyncWay.fromServer)
                val updatedMsg = Tools.editText(context, PimType.video, summaryVideos.client!!.updated,
                        if (showMediaSize) {
                            Tools.getMediaBytesToString(summaryVideos.totalBytes!!.updated)
                        } else "",
                        if (showMediaSize) {
                            R.string.sync_media_updated_size
                        } else {
                            R.string.sync_items_updated
                        },
                        false, SyncWay.fromServer)
                val deletedMsg = Tools.editText(context, PimType.video, summaryVideos.client!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromServer)
                createSyncSummary(inflater, ll, summaryVideos.client, createdMsg, updatedMsg, deletedMsg)
            }
        }

        // --------- Updated at server ---------
        if (Tools.computeChangesFromSummary(input, Changes.server) > 0) {
            val errorHeader = TextView(context)
            errorHeader.text = context.getString(R.string.sync_success_notification_server) + ":"
            errorHeader.setTypeface(null, Typeface.BOLD)
            errorHeader.setTextColor(Color.BLACK)
            errorHeader.setPadding(10, 10, 10, 10)
            errorHeader.setLines(1)
            ll.addView(errorHeader)

            if (summaryContacts?.server != null) {
                val createdMsg = Tools.editText(context, PimType.contact, summaryContacts.server!!.created, "", R.string.sync_items_created, false, SyncWay.fromClient)
                val updatedMsg = Tools.editText(context, PimType.contact, summaryContacts.server!!.updated, "", R.string.sync_items_updated, false, SyncWay.fromClient)
                val deletedMsg = Tools.editText(context, PimType.contact, summaryContacts.server!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromClient)
                createSyncSummary(inflater, ll, summaryContacts.server, createdMsg, updatedMsg, deletedMsg)
            }
            if (summarySms?.server != null) {
                val createdMsg = Tools.editText(context, PimType.sms, summarySms.server!!.created, "", R.string.sync_items_created, false, SyncWay.fromClient)
                val deletedMsg = Tools.editText(context, PimType.sms, summarySms.server!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromClient)
                createSyncSummary(inflater, ll, summarySms.server, createdMsg, createdMsg, deletedMsg)
            }
            if (summaryCalllog?.server != null) {
                val createdMsg = Tools.editText(context, PimType.phonecall, summaryCalllog.server!!.created, "", R.string.sync_items_created, false, SyncWay.fromClient)
                val deletedMsg = Tools.editText(context, PimType.phonecall, summaryCalllog.server!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromClient)
                createSyncSummary(inflater, ll, summaryCalllog.server, createdMsg, createdMsg, deletedMsg)
            }
            // Photo block for the server side, choosing its strings from showMediaSize in the same
            // way as on the device side.
            if (summaryPhotos?.server != null) {
                val createdMsg = Tools.editText(context, PimType.photo, summaryPhotos.server!!.created,
                        if (showMediaSize) {
                            Tools.getMediaBytesToString(summaryPhotos.totalBytes!!.created)
                        } else "",
                        if (showMediaSize) {
                            R.string.sync_media_created_size
                        } else {
                            R.string.sync_items_created
                        },
                        false, SyncWay.fromClient)
                val updatedMsg = Tools.editText(context, PimType.photo, summaryPhotos.server!!.updated,
                        if (showMediaSize) {
                            Tools.getMediaBytesToString(summaryPhotos.totalBytes!!.updated)
                        } else "",
                        if (showMediaSize) {
                            R.string.sync_media_updated_size
                        } else {
                            R.string.sync_items_updated
                        },
                        false, SyncWay.fromClient)
                val deletedMsg = Tools.editText(context, PimType.photo, summaryPhotos.server!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromClient)
                createSyncSummary(inflater, ll, summaryPhotos.server, createdMsg, updatedMsg, deletedMsg)
            }
            if (summaryVideos?.server != null) {
                val createdMsg = Tools.editText(context, PimType.video, summaryVideos.server!!.created,
                        if (showMediaSize) {
                            Tools.getMediaBytesToString(summaryVideos.totalBytes!!.created)
                        } else "",
                        if (showMediaSize) {
                            R.string.sync_media_created_size
                        } else {
                            R.string.sync_items_created
                        },
                        false, SyncWay.fromClient)
                val updatedMsg = Tools.editText(context, PimType.video, summaryVideos.server!!.updated,
                        if (showMediaSize) {
                            Tools.getMediaBytesToString(summaryVideos.totalBytes!!.updated)
                        } else "",
                        if (showMediaSize) {
                            R.string.sync_media_updated_size
                        } else {
                            R.string.sync_items_updated
                        },
                        false, SyncWay.fromClient)
                val deletedMsg = Tools.editText(context, PimType.video, summaryVideos.server!!.deleted, "", R.string.sync_items_deleted, false, SyncWay.fromClient)
                createSyncSummary(inflater, ll, summaryVideos.server, createdMsg, updatedMsg, deletedMsg)
            }
        }

        // --------- New folder notification ---------
        if (hideSyncHistoryMsg == false) {
            val syncHistory: String = MediaTools.getNewFolderOccurredNotificationText(context, true) ?: ""
            if (syncHistory != "") {
                val historyText = TextView(context)
                historyText.text = syncHistory
                historyText.setTextColor(Color.BLACK)
                historyText.setPadding(10, 10, 10, 10)
                ll.addView(historyText)
            }
        }
        return ll
    }

    /**
     * Adds a bold header and then the refusal rows, but only when the refused counts for uploads
     * and downloads add up to more than zero. Rows come only for the media types enabled in a
     * freshly built Preferences, so a disabled type shows nothing even if it has refused counts.
     */
    private fun createRefusedMediaSummary(context: Context, inflater: LayoutInflater, rowParent: ViewGroup, syncResult: RestSyncResultAdvanced) {
        if (Tools.getRefusedMediaCount(syncResult, SyncWay.fromClient) + Tools.getRefusedMediaCount(syncResult, SyncWay.fromServer) > 0) {
            val refusedHeader = TextView(context)
            refusedHeader.text = context.getString(R.string.dialog_required_sync_title) + ":"
            refusedHeader.setTypeface(null, Typeface.BOLD)
            refusedHeader.setTextColor(Color.BLACK)
            refusedHeader.setPadding(10, 10, 10, 10)
            refusedHeader.setLines(1)
            rowParent.addView(refusedHeader)
            val prefs = Preferences(context)
            // Each enabled type uses its own summary, and a missing summary for that type is
            // skipped.
            for (mediaType in MediaTools.getEnabledMediaTypes(prefs)) {
                if (mediaType == MediaType.photo) {
                    if (syncResult.summaryPhotos != null)
                        createRefusedView(context, inflater, rowParent, syncResult.summaryPhotos!!, mediaType)
                } else if (mediaType == MediaType.video && syncResult.summaryVideos != null)
                    createRefusedView(context, inflater, rowParent, syncResult.summaryVideos!!, mediaType)
            }
        }
    }

    /**
     * Adds one red row per refusal reason with a nonzero count. Upload refusals (the server
     * counts) include a size text from totalBytes, which must be non-null when any of them is
     * positive. Download refusals (the client counts) carry an empty size text, and only downloads
     * have the no-space reason.
     */
    private fun createRefusedView(context: Context, inflater: LayoutInflater, rowParent: ViewGroup, summary: MediaFileSyncSummary, mediaType: MediaType) {
        // refused uploads to the server
        if (summary.quotaLimitRefused > 0) {
            // PimType.fromMediaType must map the media type, because the !! throws on null. The
            // bytes refused for this reason are formatted into the message.
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.quotaLimitRefused,
                    Tools.getMediaBytesToString(summary.totalBytes!!.quotaLimitRefused), R.string.sync_media_limitRefused, false, SyncWay.fromClient)
            addViewItem(inflater, rowParent, summary.quotaLimitRefused.toString(), refusedMsg, true)
        }
        if (summary.serverErrorRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.serverErrorRefused,
                    Tools.getMediaBytesToString(summary.totalBytes!!.serverErrorRefused), R.string.sync_media_errorRefused_backup, false, SyncWay.fromClient)
            addViewItem(inflater, rowParent, summary.serverErrorRefused.toString(), refusedMsg, true)
        }
        if (summary.serverConnectionRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.serverConnectionRefused,
                    Tools.getMediaBytesToString(summary.totalBytes!!.serverConnectionRefused), R.string.sync_media_connectionRefused, false, SyncWay.fromClient)
            addViewItem(inflater, rowParent, summary.serverConnectionRefused.toString(), refusedMsg, true)
        }
        if (summary.serverWifiLimitRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.serverWifiLimitRefused,
                    Tools.getMediaBytesToString(summary.totalBytes!!.serverWifiLimitRefused), R.string.sync_media_wifiRefused, false, SyncWay.fromClient)
            addViewItem(inflater, rowParent, summary.serverWifiLimitRefused.toString(), refusedMsg, true)
        }
        if (summary.serverDataLimitRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.serverDataLimitRefused,
                    Tools.getMediaBytesToString(summary.totalBytes!!.serverDataLimitRefused), R.string.sync_media_dataRefused, false, SyncWay.fromClient)
            addViewItem(inflater, rowParent, summary.serverDataLimitRefused.toString(), refusedMsg, true)
        }
        if (summary.serverRoamingRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.serverRoamingRefused,
                    Tools.getMediaBytesToString(summary.totalBytes!!.serverRoamingRefused), R.string.sync_media_roamingRefused, false, SyncWay.fromClient)
            addViewItem(inflater, rowParent, summary.serverRoamingRefused.toString(), refusedMsg, true)
        }
        if (summary.serverCancelRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.serverCancelRefused,
                    Tools.getMediaBytesToString(summary.totalBytes!!.serverCancelRefused), R.string.sync_media_cancelRefused, false, SyncWay.fromClient)
            addViewItem(inflater, rowParent, summary.serverCancelRefused.toString(), refusedMsg, true)
        }
        if (summary.serverChargingRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.serverChargingRefused,
                    Tools.getMediaBytesToString(summary.totalBytes!!.serverChargingRefused), R.string.sync_media_chargingRefused, false, SyncWay.fromClient)
            addViewItem(inflater, rowParent, summary.serverChargingRefused.toString(), refusedMsg, true)
        }
        // refused downloads to the device
        if (summary.clientErrorRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.clientErrorRefused, "",
                    R.string.sync_media_errorRefused_restore, false, SyncWay.fromServer)
            addViewItem(inflater, rowParent, summary.clientErrorRefused.toString(), refusedMsg, true)
        }
        if (summary.clientConnectionRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.clientConnectionRefused, "",
                    R.string.sync_media_connectionRefused, false, SyncWay.fromServer)
            addViewItem(inflater, rowParent, summary.clientConnectionRefused.toString(), refusedMsg, true)
        }
        if (summary.clientWifiLimitRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.clientWifiLimitRefused, "",
                    R.string.sync_media_wifiRefused, false, SyncWay.fromServer)
            addViewItem(inflater, rowParent, summary.clientWifiLimitRefused.toString(), refusedMsg, true)
        }
        if (summary.clientDataLimitRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.clientDataLimitRefused, "",
                    R.string.sync_media_dataRefused, false, SyncWay.fromServer)
            addViewItem(inflater, rowParent, summary.clientDataLimitRefused.toString(), refusedMsg, true)
        }
        if (summary.clientRoamingRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.clientRoamingRefused, "",
                    R.string.sync_media_roamingRefused, false, SyncWay.fromServer)
            addViewItem(inflater, rowParent, summary.clientRoamingRefused.toString(), refusedMsg, true)
        }
        if (summary.clientCancelRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.clientCancelRefused, "",
                    R.string.sync_media_cancelRefused, false, SyncWay.fromServer)
            addViewItem(inflater, rowParent, summary.clientCancelRefused.toString(), refusedMsg, true)
        }
        if (summary.clientChargingRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.clientChargingRefused, "",
                    R.string.sync_media_chargingRefused, false, SyncWay.fromServer)
            addViewItem(inflater, rowParent, summary.clientChargingRefused.toString(), refusedMsg, true)
        }
        if (summary.clientNoSpaceRefused > 0) {
            val refusedMsg = Tools.editText(context, PimType.fromMediaType(mediaType)!!, summary.clientNoSpaceRefused, "",
                    R.string.sync_media_noSpaceRefused, false, SyncWay.fromServer)
            addViewItem(inflater, rowParent, summary.clientNoSpaceRefused.toString(), refusedMsg, true)
        }
    }

    /**
     * Inflates a row with a null parent, so layout_* attributes on the row's root are not applied.
     * It then sets the value and label texts, red for errors and black otherwise, and appends the
     * row to rowParent.
     */
    private fun addViewItem(inflater: LayoutInflater, rowParent: ViewGroup, resultValue: String?, labelValue: String, isError: Boolean) {
        val row: View = inflater.inflate(R.layout.custom_dialog_item_row, null, false)
        val resultValueView = row.findViewById<TextView>(R.id.value)
        resultValueView.setTextColor(if (isError) Color.RED else Color.BLACK)
        resultValueView.text = resultValue
        val labelValueView = row.findViewById<TextView>(R.id.label)
        labelValueView.setTextColor(if (isError) Color.RED else Color.BLACK)
        labelValueView.text = labelValue
        rowParent.addView(row)
    }


    /**
     * Adds up to three rows, created, updated and deleted, each only when its count is above zero.
     * A null summary adds nothing. The inflater must be non-null whenever any count is positive,
     * because of the !! calls.
     */
    private fun createSyncSummary(inflater: LayoutInflater?, rowParent: ViewGroup, syncResult: SyncRawSummary?, createdMsg: String, updatedMsg: String, deletedMsg: String) {
        if (syncResult != null) {
            if (syncResult.created > 0)
                addViewItem(inflater!!, rowParent, syncResult.created.toString(), createdMsg, false)
            if (syncResult.updated > 0)
                addViewItem(inflater!!, rowParent, syncResult.updated.toString(), updatedMsg, false)
            if (syncResult.deleted > 0)
                addViewItem(inflater!!, rowParent, syncResult.deleted.toString(), deletedMsg, false)
        }
    }

    /** Builds a summary view of local photo and video changes. */
    fun createLocalMediaChangesView(context: Context, changes: List<MediaFileModification>): View {
        // Counts created and deleted items per media type and adds up their file sizes. Other
        // modification types and media types are ignored. Example: two created photos of 1,000 and
        // 2,500 bytes give created 2 and createdPhotoBytes 3,500.
        val localPhotoChanges = SyncRawSummary()
        var createdPhotoBytes: Long = 0L
        var deletedPhotoBytes: Long = 0L

        val localVideoChanges = SyncRawSummary()
        var createdVideoBytes: Long = 0L
        var deletedVideoBytes: Long = 0L

        // Compute raw size and summary, compute photos and videos bytes
        for (item in changes) {
            // Every created or deleted item must have a non-null file, because its size is read
            // through !!.
            when (item.mediaType) {
                MediaType.photo -> when (item.type) {
                    ModificationType.created -> {
                        localPhotoChanges.created++
                        createdPhotoBytes += item.file!!.size
                    }
                    ModificationType.deleted -> {
                        localPhotoChanges.deleted++
                        deletedPhotoBytes += item.file!!.size
                    }
                    else -> Unit
                }
                MediaType.video -> when (item.type) {
                    ModificationType.created -> {
                        localVideoChanges.created++
                        createdVideoBytes += item.file!!.size
                    }
                    ModificationType.deleted -> {
                        localVideoChanges.deleted++
                        deletedVideoBytes += item.file!!.size
                    }
                    else -> Unit
                }
                else -> Unit
            }
        }
        // --------- Setup Layout ---------
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.VERTICAL
        val inflater = LayoutInflater.from(context)
        // The device header is added whatever the changes, so an empty list gives a view that
        // holds only the header.
        val errorHeader = TextView(context)
        // --------- Modifications at device ---------
        errorHeader.text = context.getString(R.string.sync_success_notification_device) + ":"
        errorHeader.setTypeface(null, Typeface.BOLD)
        errorHeader.setTextColor(Color.BLACK)
        errorHeader.setPadding(10, 10, 10, 10)
        errorHeader.setLines(1)
        ll.addView(errorHeader)
        // display photos data, by sizes
        val createdPhotosMsg = Tools.editText(context, PimType.photo, localPhotoChanges.created, Tools.getMediaBytesToString(createdPhotoBytes), R.string.sync_media_created_size, false, SyncWay.fromServer)
        val deletedPhotosMsg = Tools.editText(context, PimType.photo, localPhotoChanges.deleted, Tools.getMediaBytesToString(deletedPhotoBytes), R.string.sync_items_deleted, false, SyncWay.fromServer)
        // The updated count stays zero because the tally above never increments it, so the empty
        // updated message is never shown.
        createSyncSummary(inflater, ll, localPhotoChanges, createdPhotosMsg, "", deletedPhotosMsg)
        // display videos data, by sizes
        val createdVideosMsg = Tools.editText(context, PimType.video, localVideoChanges.created, Tools.getMediaBytesToString(createdVideoBytes), R.string.sync_media_created_size, false, SyncWay.fromServer)
        val deletedVideosMsg = Tools.editText(context, PimType.video, localVideoChanges.deleted, Tools.getMediaBytesToString(deletedVideoBytes), R.string.sync_items_deleted, false, SyncWay.fromServer)
        createSyncSummary(inflater, ll, localVideoChanges, createdVideosMsg, "", deletedVideosMsg)

        // The caller receives the unattached layout and decides where to place it.
        return ll
    }
}
