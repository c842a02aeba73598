/*
 * Rebuilds the stored list of labelled accounts on an AsyncTask worker thread, and saves it only
 * when its JSON form differs from what is already stored. Stored entries are kept with fresh item
 * counts and their old labels. Entries of type phonecalls, sms and media are dropped and then made
 * again from the sync settings and the granted permissions. With no stored list, the default
 * account is the starting point. A SecurityException opens the authorization screen, and any other
 * exception is only printed.
 */
package com.pellera.android.toolkit

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import com.pellera.android.app.LabelledAccountInfoWithMeta
import com.pellera.android.app.Preferences
import com.pellera.android.app.activity.Activities

@SuppressLint("StaticFieldLeak")
class ActualizeAccountListTask(private val context: Context) :
    AsyncTask<Void?, Void?, Unit>() {

    override fun doInBackground(vararg params: Void?) {
        try {
            val preferences = Preferences(context)
            var labelledAccountList = preferences.getLabelledAccountList()
            // Each += copies into a new array, so the order of appends below is the order saved:
            // carried-over accounts first, then SMS, call log and media.
            var newLabelledAccountList = arrayOf<LabelledAccountInfoWithMeta>()
            // Without contacts permission no stored entry is carried over, so only the SMS,
            // call-log and media accounts can end up in the new list.
            if (Permissions.isContactsPermissionGranted(context)) {
                if (labelledAccountList != null) {
                    for (labelledAccountInfoWithMeta in labelledAccountList) {
                        val type = labelledAccountInfoWithMeta.type
                        // These accounts are created again below
                        if (type == "phonecalls" || type == "sms" || type == "media") continue
                        // Only name, type, count and upload support come from the refreshed
                        // object; the label is always copied from the stored entry.
                        val accountInfoWithMeta = labelledAccountInfoWithMeta.refreshItemsCount(context)
                        newLabelledAccountList += LabelledAccountInfoWithMeta(
                            accountInfoWithMeta.name!!,
                            accountInfoWithMeta.type!!,
                            accountInfoWithMeta.itemsCount,
                            accountInfoWithMeta.supportsUploading,
                            labelledAccountInfoWithMeta.label)
                    }
                } else {
                    // Reached only when nothing is stored; a stored but empty list is non-null and
                    // does not bring in the default account.
                    val defaultAccountInfoWithMeta = preferences.getDefaultAccountInfoWithMeta()
                    if (defaultAccountInfoWithMeta != null) {
                        newLabelledAccountList += AccountsTools.getLabelledAccountInfoWithMeta(defaultAccountInfoWithMeta)
                    }
                }
            }
            // Each special account needs both its setting and its permission, and a null result
            // from the create call adds nothing.
            if (preferences.smsSyncEnabled && Permissions.isSmsPermissionGranted(context)) {
                val smsAccount = AccountsTools.createSmsAccount(context)
                if (smsAccount != null) newLabelledAccountList += smsAccount
            }
            if (preferences.callLogSyncEnabled && Permissions.isCallLogPermissionGranted(context)) {
                val phoneCallsAccount = AccountsTools.createCallLogAccount(context)
                if (phoneCallsAccount != null) newLabelledAccountList += phoneCallsAccount
            }
            val photosSyncEnabled = preferences.photosSyncEnabled
            val videosSyncEnabled = preferences.videosSyncEnabled
            if (photosSyncEnabled || videosSyncEnabled) {
                // On API 33 and above, either the photos or the videos permission is enough; older
                // versions need write-storage permission, and both paths make the same create
                // call.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
                    val hasPhotos = Permissions.isPhotosPermissionGranted(context)
                    val hasVideos = Permissions.isVideosPermissionGranted(context)
                    if (hasPhotos || hasVideos) {
                        val mediaAccount = AccountsTools.createMediaAccount(context, preferences)
                        if (mediaAccount != null) {
                            newLabelledAccountList += mediaAccount
                        }
                    }
                } else {
                    if (Permissions.isWriteStoragePermissionGranted(context)) {
                        val mediaAccount = AccountsTools.createMediaAccount(context, preferences)
                        if (mediaAccount != null) {
                            newLabelledAccountList += mediaAccount
                        }
                    }
                }
            }
            val labelledAccountListStr = preferences.accountListString
            val newLabelledAccountListStr =
                GsonTools.createJsonFromSimplyData(newLabelledAccountList)
            // Comparing serialized strings skips the write when nothing changed; a single changed
            // item count gives a different string and triggers the save.
            if (newLabelledAccountListStr != labelledAccountListStr)
                preferences.putAccountList(newLabelledAccountListStr)
        } catch (e: Exception) {
            e.printStackTrace()
            // Only SecurityException gets further handling; the stack trace is printed for every
            // exception first.
            when (e) {
                is SecurityException -> {
                    // Open authorization screen
                    context.startActivity(
                        Intent(
                            context,
                            Activities.authActivity
                        )
                    )
                }
            }
        }
    }
}
