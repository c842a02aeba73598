/*
 * Builds and shows the app's modal dialogs on a CustomDialog: media plan choice, sync results,
 * permission prompts, connectivity and account errors, pushed messages, and offers. Each method
 * reads what it needs from Preferences or from a RestSyncResultAdvanced, sets the title, text or
 * an inflated custom view, and then wires up to three buttons. Each button action ends with
 * dismiss or finish, and show is always called last. Button actions go to other activities, Sync,
 * SyncTools or Permissions. A few dialogs also write back to Preferences, either to clear stored
 * one-shot data or to record an opt-out from a checkbox.
 */
package com.pellera.android.toolkit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import com.pellera.android.R
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.Changes
import com.pellera.android.app.MediaFileModification
import com.pellera.android.app.MediaInfo
import com.pellera.android.app.MediaPlan
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestSyncResultAdvanced
import com.pellera.android.app.Sync
import com.pellera.android.app.SyncWay
import com.pellera.android.app.TypeOfSync
import com.pellera.android.app.activity.Activities
import com.pellera.android.app.activity.MainActivity

/**
 * Stateless singleton. Every method takes the Activity it draws on and keeps no reference to it
 * after show.
 */
object Dialogs {

    /**
     * Shown when media quota is near or past its limit. The header, bottom text and title depend
     * on whether input has a currentPlan and whether any photo or video was refused for quota. The
     * buttons depend on whether MediaTools finds a next plan for the current total size.
     */
    fun createChooseMediaPlanDialog(context: Activity, input: MediaPlan, info: MediaInfo,
                                    result: RestSyncResultAdvanced) {
        // mediaPlanFinal drives the capacity, the plan text and the plan lists, while the raw
        // input is still what decides whether a current plan exists.
        val mediaPlanFinal = MediaTools.setCurrentMediaPlan(input)
        val prefs = Preferences(context)
        val totalSize = MediaTools.getMediaFilesTotalSize(context, prefs,
                MediaTools.getEnabledMediaTypes(prefs))
        val photos = result.summaryPhotos
        val videos = result.summaryVideos
        // Nothing is shown unless both the photo and the video summaries are present. If either is
        // null, the method returns without a dialog.
        if (photos != null && videos != null) {
            var overSpendAmount = ""
            var overSpendSize = ""
            if (photos.quotaLimitRefused > 0 || videos.quotaLimitRefused > 0) {
                val items = photos.quotaLimitRefused + videos.quotaLimitRefused
                // The count is prefixed with CRLF and followed by a space, so 3 refused photos
                // plus 2 refused videos give "\r\n5 ".
                overSpendAmount = "\r\n$items "
                if (photos.quotaLimitRefused > 0 || videos.quotaLimitRefused > 0) {
                    // Both totalBytes must be non-null once anything was refused, or the !! throws
                    // NullPointerException.
                    val sizeInt = photos.totalBytes!!.quotaLimitRefused +
                            videos.totalBytes!!.quotaLimitRefused
                    overSpendSize = Tools.getMediaBytesToString(sizeInt)
                }
            }
            val capacity = MediaTools.getCurrentMediaPlanCapacity(context, mediaPlanFinal.currentPlan)
            val currentPlanText = MediaTools.getCurrentPlanText(context, mediaPlanFinal)
            val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)as LayoutInflater
            val layout = li.inflate(R.layout.media_dialog_message, null, false)
            val text1 = layout.findViewById(R.id.top) as TextView
            val text2 = layout.findViewById(R.id.middle_label) as TextView
            val text3 = layout.findViewById(R.id.middle) as TextView
            val text4 = layout.findViewById(R.id.bottom) as TextView
            // With a plan, the header shows info.total count and formatted bytes. info.total must
            // then be non-null.
            if (input.currentPlan != null) {
                text1.text = context.getString(R.string.dialog_plan_backupText,
                        info.total!!.count.toString(), Tools.getMediaBytesToString(info.total!!.bytes))
            } else {
                text1.text = context.getString(R.string.dialog_plan_noPlan_message)
            }
            text3.text = currentPlanText
            // The size sentence is inserted only when something was refused. Otherwise an empty
            // string fills that slot, and overSpendAmount also stays empty.
            text4.text = if (input.currentPlan == null) context.getString(R.string.dialog_plan_noPlan_bottom) else
                context.getString(R.string.dialog_plan_activateText, overSpendAmount,
                        if (photos.quotaLimitRefused > 0 || videos.quotaLimitRefused > 0)
                            context.getString(R.string.dialog_plan_activateText_size, overSpendSize) else "")
            text2.setText(R.string.dialog_plan_label)
            // Title choice: with no plan, the no-plan title. With a plan and any refusal, the
            // exceeded title. With a plan and no refusal, the approaching title. Both plan titles
            // are formatted with capacity.
            val title = if (input.currentPlan != null) context.getString(if (photos.quotaLimitRefused > 0 ||
                    videos.quotaLimitRefused > 0) R.string.dialog_plan_title_exceeded else R.string.dialog_plan_title_approach,
                    capacity) else context.getString(R.string.dialog_plan_noPlan_title)
            val dialog = CustomDialog(context, title, "", false, "")
            dialog.setCustomMessage(layout)
            // The total size is passed only when a plan exists. Without one, 0L is passed, so the
            // lookup starts from nothing used.
            val nextMediaPlan = MediaTools.getNextMediaPlan(input, if (input.currentPlan != null)
                totalSize else 0L)
            if (nextMediaPlan != null) {
                // The first list holds only the next plan and passes 0. The expandable list gets
                // the plans left after removeNextPlan and passes -1.
                val plan = MediaTools.removeNextPlan(mediaPlanFinal, nextMediaPlan)
                dialog.setCustomMessageWithList(dialog.createMediaPlanAdapter(context, mediaPlanFinal.currentPlan,
                        arrayOf(nextMediaPlan), 0), dialog.createExpandableMediaPlanAdapter(context, plan, -1), mediaPlanFinal, nextMediaPlan)
                dialog.setPositiveButton(context.getString(R.string.dialog_plan_activate)) {
                    // checkedMediaPlanId is read when the button is clicked, so whatever the user
                    // selected in the lists is what gets sent.
                    NetTools.sendChosenMediaPlanId(context, dialog.checkedMediaPlanId)
                    context.startActivity(Intent(context, Activities.mainActivity))
                    dialog.dismiss()
                }
                dialog.setNegativeButton(context.getString(R.string.dialog_plan_notNow)) {
                    context.startActivity(Intent(context, Activities.mainActivity))
                    dialog.dismiss()
                }
            } else {
                // When there is no next plan to offer, the positive button opens the more-info URL
                // instead of activating anything.
                dialog.setPositiveButton(context.getString(R.string.sync_sms_notPremium_buy)) {
                    AppTools.openShowMoreInfoUrl(context)
                    dialog.dismiss()
                }
                dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
                    context.startActivity(Intent(context, Activities.mainActivity))
                    dialog.dismiss()
                }
            }
            dialog.show()
        }
    }

    /**
     * Summarises a finished sync. The message and whether the detailed result view is added depend
     * on syncWay and on the summary counts. A stored list of newly found media folders can swap
     * the OK button for one that opens folder settings.
     */
    fun createSyncResultDialog(context: Activity, input: RestSyncResultAdvanced,
                               callback: Unit?) {
        val prefs = Preferences(context)
        val premium = Info.isPremiumAccount(prefs.premiumUntil)
        var message = ""
        var bottom = ""
        var changed = false
        val syncWay = input.syncWay
        when (syncWay) {
            SyncWay.twoWay, SyncWay.twoWaySlow -> {
                // Choice of wording: SMS plus photos or videos gives the combined text. SMS alone
                // gives a leading space plus smsText. Media alone gives the media text. Neither
                // gives "".
                val smsText = if (prefs.smsSyncEnabled &&
                        (prefs.photosSyncEnabled || prefs.videosSyncEnabled))
                    context.getString(R.string.sync_success_slowSync_message_media_sms)
                else if (prefs.smsSyncEnabled && !prefs.photosSyncEnabled && !prefs.videosSyncEnabled)
                    " " + context.getString(R.string.smsText)
                else if (!prefs.smsSyncEnabled && (prefs.photosSyncEnabled || prefs.videosSyncEnabled))
                    context.getString(R.string.sync_success_slowSync_message_media) else ""
                // A missing syncInfo counts as a slow sync, so the slow-sync message is used.
                val fast = if (input.syncInfo != null) input.syncInfo!!.isFast else false
                message = if (!fast) context.getString(R.string.sync_success_slowSync_message,
                        smsText, "") else ""
                // Any counted change marks the result as changed. Otherwise refused media in
                // either direction still mark it changed, and the no-changes line is appended. A
                // blank-line separator is added only when a message already exists.
                if (Tools.computeChangesFromSummary(input, Changes.all) > 0) {
                    changed = true
                } else {
                    if (Tools.getRefusedMediaCount(input, SyncWay.fromClient) > 0 ||
                            Tools.getRefusedMediaCount(input, SyncWay.fromServer) > 0) {
                        changed = true
                    }
                    message = message + (if (message != "") "\n\n" else "") +
                            context.getString(R.string.sync_success_message_noChanges)
                }
                // When SMS sync is required, two notification texts are put in front of whatever
                // message was built above.
                if (input.smsSyncRequired) {
                    message = context.getString(R.string.autoSync_notification_text) + "\n\n" +
                            context.getString(R.string.autoSync_notification_text2) + " \n\n " + message
                }
            }
            SyncWay.fromClient -> {
                if (input.summarySms == null) {
                    // Safe calls mean a missing summary or server part yields null, and null != 0
                    // is true, so changed becomes true in that case as well.
                    changed = input.summaryContacts?.server?.created != 0
                    message = context.getString(R.string.sync_success_fromClient_message)
                } else {
                    // changed is false only when both the contacts and the SMS server created
                    // counts are exactly 0. A null in either chain counts as changed.
                    changed = !(input.summaryContacts?.server?.created == 0 &&
                            input.summarySms?.server?.created == 0)
                    message = context.getString(R.string.sync_success_fromClient_message_sms)
                }
            }
            SyncWay.fromServer -> {
                message = if (input.summarySms == null) {
                    changed = input.summaryContacts?.client?.created != 0
                    context.getString(R.string.sync_success_fromServer_message)
                } else {
                    // Premium accounts count both contacts and SMS created on the client. Other
                    // accounts count contacts only, so SMS changes alone leave changed false.
                    changed = if (premium) !(input.summaryContacts?.client?.created == 0 &&
                            input.summarySms?.client?.created == 0) else
                        input.summaryContacts?.client?.created != 0
                    // The SMS wording appears only for premium accounts whose SMS client created
                    // count is not 0. For example, premium with 4 SMS created gives the SMS
                    // message, and non-premium with 4 gives the plain one.
                    if (premium)
                        if (input.summarySms?.client?.created == 0)
                            context.getString(R.string.sync_success_fromServer_message)
                        else context.getString(R.string.sync_success_fromServer_message_sms)
                    else context.getString(R.string.sync_success_fromServer_message)
                }
            }
            else -> {
            }
        }
        // The hint under the message is shown for every sync way whenever the sync was not fast.
        val fast = if (input.syncInfo != null) input.syncInfo!!.isFast else false
        bottom = if (!fast) context.getString(R.string.sync_success_slowSync_message_hint) else ""
        val title = context.getString(R.string.sync_success_title)
        val dialog = CustomDialog(context, title, message, false, bottom)
        val newOccurredMediaFolders = prefs.getFolderList(prefs.newOccurredMediaFoldersKey)
        val mapNewOccurredMediaFolders = GsonTools.deSerializeFolderList(newOccurredMediaFolders)
        // The detailed result view is attached when new folders were found or the counts changed.
        // Otherwise only the plain message shows.
        if (mapNewOccurredMediaFolders != null && mapNewOccurredMediaFolders.isNotEmpty() ||
                changed) {
            dialog.setCustomMessage(UITools.createSyncResultView(context, input, true,
                    false))
        }
        // The folder prompt is offered only when new folders exist and the user has not chosen to
        // add new folders to the backup automatically.
        if (mapNewOccurredMediaFolders != null && mapNewOccurredMediaFolders.isNotEmpty() &&
                !prefs.addNewFoldersToBackup) {
            dialog.setPositiveButton(context.getString(android.R.string.ok)) {
                val intent = Intent(context.applicationContext, Activities.mediaSyncFoldersActivity)
                // The intent is built on the application context, so FLAG_ACTIVITY_NEW_TASK is set
                // for it to start outside the activity's task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.action = MediaTools.NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_IGNORED
                context.startActivity(intent)
                dialog.dismiss()
            }
            dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
                dialog.dismiss()
            }
            // The stored folder list is cleared while the dialog is being built, before any button
            // is pressed, so the next sync result does not show the same folders again. When new
            // folders are added automatically, this branch is skipped and the list is kept.
            prefs.putFolderList(null, prefs.newOccurredMediaFoldersKey)
        } else {
            dialog.setPositiveButton(context.getString(android.R.string.ok)) {
                dialog.dismiss()
            }
        }
        // Offer the limit settings when media were refused because of data or Wi-Fi limits
        if (prefs.photosSyncEnabled && input.summaryPhotos != null &&
                (input.summaryPhotos!!.serverDataLimitRefused > 0 ||
                        input.summaryPhotos!!.serverWifiLimitRefused > 0) ||
                prefs.videosSyncEnabled && input.summaryVideos != null &&
                (input.summaryVideos!!.serverDataLimitRefused > 0 ||
                        input.summaryVideos!!.serverWifiLimitRefused > 0)) {
            dialog.setNeutralButton(context.getString(R.string.sync_limit_settings)) {
                context.startActivity(Intent(context, Activities.mediaSyncSettingsActivity))
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    fun showAppRatingDialog(context: Activity) {
        // Configures the rating dialog in a chain with the fixed values 4, Color.RED and 5, and
        // hands showing over to showAfter.
        AppRatingDialog(context).setForceMode(true).setUpperBound(4).setStarColor(Color.RED).showAfter(5)
    }

    fun showCancelChangesDialog(context: Activity) {
        val dialog = CustomDialog(context, context.getString(R.string.settings_cancelChanges_title),
                context.getString(R.string.settings_cancelChanges_text), false, "")
        // Confirming dismisses the dialog and finishes the calling activity. Cancel leaves the
        // activity open.
        dialog.setPositiveButton(context.getString(android.R.string.ok)) {
            dialog.dismiss()
            context.finish()
        }
        dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showConnectionErrorDialog(context: Activity) {
        val dialog = CustomDialog(context, context.getString(R.string.error_connection),
                context.getString(R.string.main_error_message_noConnection), false, "")
        dialog.setPositiveButton(context.getString(R.string.enable_wifi)) {
            // Uses Tools.GO_TO_WIFI_SETTINGS as the request code so the activity can recognise the
            // return from Wi-Fi settings in its result callback.
            context.startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), Tools.GO_TO_WIFI_SETTINGS)
            dialog.dismiss()
        }
        dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Shows a pushed message that was stored as JSON in Preferences. The JSON is cleared after
     * handling, even when showPopup is false, so each stored message is handled once.
     */
    fun showFCMMessageDialog(context: Activity, prefs: Preferences) {
        val fcmMessageJSON = prefs.fcmMessageJSON
        if (fcmMessageJSON != null) {
            val fcmMessage = GsonTools.getFcmMessageFromJson(fcmMessageJSON)
            if (fcmMessage.showPopup) {
                val dialog = CustomDialog(context, fcmMessage.title, fcmMessage.text, true, "")
                when {
                    // The buttons depend on userAction. A redirect gets Open and Cancel, a
                    // synchronize action gets Sync and Cancel, and any other value gets OK only.
                    fcmMessage.userAction == Receivers.NOTIFICATION_USER_ACTION_REDIRECT -> {
                        dialog.setPositiveButton(context.getString(R.string.notification_action_open)) {
                            // With a null redirect URL, Open just closes the dialog.
                            if (fcmMessage.userActionRedirectUrl != null) {
                                Tools.openBrowserWithUrl(context, fcmMessage.userActionRedirectUrl)
                            }
                            dialog.dismiss()
                        }
                        dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
                            dialog.dismiss()
                        }
                    }
                    fcmMessage.userAction == Receivers.NOTIFICATION_USER_ACTION_SYNCHRONIZE -> {
                        dialog.setPositiveButton(context.getString(R.string.main_sync_button)) {
                            // Starts a two-way sync marked as manual, as if the user had pressed
                            // the sync button.
                            Sync.startSync(context, SyncWay.twoWay, TypeOfSync.manual)
                            dialog.dismiss()
                        }
                        dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
                            dialog.dismiss()
                        }
                    }
                    else -> {
                        dialog.setPositiveButton(context.getString(android.R.string.ok)) {
                            dialog.dismiss()
                        }
                    }
                }
                dialog.show()
            }
            prefs.putFcmMessageJSON(null)
        }
    }

    fun showFeedbackOfferDialog(context: Activity) {
        val dialog = CustomDialog(context, context.getString(R.string.feedback_dialog_title),
                context.getString(R.string.feedback_dialog_text), false, "")
        dialog.setPositiveButton(context.getString(android.R.string.ok)) {
            AppTools.sendFeedback(context)
            dialog.dismiss()
        }
        dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showGoToSettingsDialog(context: Activity) {
        val dialog = CustomDialog(context, context.getString(R.string.wizard_authorization_access_denied_title),
                context.getString(R.string.wizard_authorization_access_denied_text), false, "")
        dialog.setPositiveButton(context.getString(R.string.wizard_authorization_access_denied_button)) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // A package: URI with this app's package name makes the settings screen open this
            // app's details page, where permissions can be granted.
            val uri = Uri.fromParts("package", context.packageName, null)
            intent.data = uri
            context.startActivity(intent)
            dialog.dismiss()
        }
        dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showMediaChangesFromServerDialog(context: Activity, changes: List<MediaFileModification>) {
        val dialog = CustomDialog(context, context.getString(R.string.media_server_modifications_title),
                "", false, "")
        // The list of server-side modifications is rendered into a custom view instead of the
        // plain message.
        dialog.setCustomMessage(UITools.createLocalMediaChangesView(context, changes))
        dialog.setPositiveButton(context.getString(android.R.string.ok)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Opens the plan dialog only when photo or video sync is on, a sync result exists, stored
     * media info parses, and a plan is given.
     */
    fun showMediaPlanDialogIfNeed(context: Activity, mediaPlan: MediaPlan?, prefs: Preferences,
                                  advancedResult: RestSyncResultAdvanced?) {
        if ((prefs.photosSyncEnabled || prefs.videosSyncEnabled) && advancedResult != null) {
            val mediaInfoJson = prefs.mediaInfoJson
            if (mediaInfoJson != null) {
                val mediaInfo = GsonTools.getMediaInfoFromJson(mediaInfoJson)
                // The dialog opens when the toMB value of quota bytes minus total bytes is at most
                // 100. For example, 50 opens it and 150 does not. quota and total must be
                // non-null, or the !! throws.
                if (mediaInfo != null && mediaPlan != null && MediaTools.run { (mediaInfo.quota!!.bytes -
                                mediaInfo.total!!.bytes).toMB() } <= 100) {
                    Dialogs.createChooseMediaPlanDialog(context, mediaPlan, mediaInfo, advancedResult)
                }
            }
        }
    }

    fun showMediaSyncOfferDialog(context: Activity) {
        val prefs = Preferences(context)
        // The offer appears unless photos and videos are both already enabled, so enabling just
        // one still shows it.
        if (!(prefs.photosSyncEnabled && prefs.videosSyncEnabled)) {
            val text: String = MediaTools.getMediaSyncOfferText(context, prefs)
            val dialog = CustomDialog(context, context.getString(R.string.sync_media_title), text, false, "")
            dialog.setPositiveButton(context.getString(R.string.dialog_mediaCheck_button)) {
                context.startActivity(Intent(context, Activities.settingsActivity))
                dialog.dismiss()
            }
            dialog.setNeutralButton(context.getString(android.R.string.cancel)) {
                dialog.dismiss()
            }
            // The opt-out checkbox is added only for premium accounts. Ticking it stores
            // dontShowRecommendedMediaSync immediately, without waiting for a button.
            if (Info.isPremiumAccount(prefs.premiumUntil))
                dialog.setCheckbox(false, context.getString(R.string.checkboxLabel),
                        CompoundButton.OnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                            button.isChecked = isChecked
                            prefs.dontShowRecommendedMediaSync = isChecked
                        })
            dialog.show()
        }
    }

    /**
     * Reuses the plan dialog's four-text layout. The caller's message goes in the middle slot and
     * the bottom text is hidden.
     */
    fun showMediaSyncOfferWhenStorageAlmostFullDialog(context: Activity, prefs: Preferences, message: String) {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)as LayoutInflater
        val layout = li.inflate(R.layout.media_dialog_message, null, false)
        val text1 = layout.findViewById(R.id.top) as TextView
        val text2 = layout.findViewById(R.id.middle_label) as TextView
        val text3 = layout.findViewById(R.id.middle) as TextView
        val text4 = layout.findViewById(R.id.bottom) as TextView
        text1.text = context.getString(R.string.dialog_storageCheck_message)
        text2.setText(R.string.dialog_storageCheck_space_label)
        text3.text = message
        text4.visibility = View.GONE

        val dialog = CustomDialog(context, context.getString(R.string.dialog_storageCheck_title), "", false, "")
        dialog.setCustomMessage(layout)
        // As in the media sync offer, only premium accounts get the checkbox, and it writes its
        // own separate opt-out flag.
        if (Info.isPremiumAccount(prefs.premiumUntil))
            dialog.setCheckbox(false, context.getString(R.string.checkboxLabel),
                    CompoundButton.OnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                        button.isChecked = isChecked
                        prefs.dontShowRecommendedMediaSyncFullStorage = isChecked
                    })
        dialog.setPositiveButton(context.getString(R.string.dialog_mediaCheck_button)) {
            context.startActivity(Intent(context, Activities.settingsActivity))
            dialog.dismiss()
        }
        dialog.setNeutralButton(context.getString(android.R.string.cancel)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showNoAccountToSyncDialog(context: Activity, prefs: Preferences) {
        val dialog = CustomDialog(context, context.getString(R.string.login_noAccount_error_title),
                context.getString(R.string.login_noAccount_noContacts), false, "")
        // The single button opens contacts, removes the stored list of detected raw accounts and
        // finishes the activity, so the user cannot go back to this screen.
        dialog.setPositiveButton(context.getString(android.R.string.ok)) {
            AppTools.showContacts(context)
            prefs.removeDetectedRawAccountList()
            context.finish()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Only the exact authority "sms" takes the SMS path. Any other string gets the contacts title,
     * text and a plain OK.
     */
    fun showNoPermissionsDialog(context: Activity, authority: String, syncWay: SyncWay, typeOfSync: TypeOfSync) {
        val prefs = Preferences(context)
        var text = ""
        val title = if (authority == "sms") context.getString(R.string.sms_sync_title) else context.getString(R.string.contacts_sync_title)
        if (authority == "sms") text = context.getString(R.string.sms_no_permissions_kitkat)
        else {
            text = context.getString(R.string.contacts_no_permissions_kitkat)
        }
        val dialog = CustomDialog(context, title, text, false, "")
        if (authority == "sms") {
            dialog.setNegativeButton(context.getString(R.string.sms_no_permissions_kitkat_disable)) {
                // Turns SMS sync off and refreshes accounts first, then restarts the main activity
                // with action SYNC and the original syncWay and typeOfSync extras, so the sync can
                // run again without SMS.
                prefs.smsSyncEnabled = false
                AccountsTools.actualizeAccountList(context)
                val intent = Intent(context, Activities.mainActivity)
                intent.action = "SYNC"
                intent.putExtra("syncWay", syncWay)
                intent.putExtra("typeOfSync", typeOfSync)
                context.startActivity(intent)
                dialog.dismiss()
            }
        } else {
            dialog.setPositiveButton(context.getString(android.R.string.ok)) {
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Shown after a permission request was refused. resultPerms and requestCode are passed back
     * unchanged when the user asks to be prompted again.
     */
    fun showPermissionsDeniedDialog(context: Activity, resultPerms: Array<String>, requestCode: Int, isFinal: Boolean) {
        var storageIncluded = false
        if (resultPerms.contains(Manifest.permission.READ_SMS) ||
                resultPerms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            storageIncluded = true
        }
        val prefs = Preferences(context)
        // isFinal chooses between the two denial texts and also turns the neutral button into
        // Exit.
        val dialog = CustomDialog(context, context.getString(R.string.error_permissionsDenied_title), context.getString(
                if (isFinal) R.string.error_permissionsDenied_text else R.string.error_permissionsDenied_text2), false, "")
        dialog.setPositiveButton(context.getString(R.string.error_permissionsDenied_allowButton)) {
            // Requests the very same permissions with the same request code, so the activity's
            // result handling treats the retry like the first request.
            Permissions.requestPermissions(context, resultPerms, requestCode)
            dialog.dismiss()
        }
        dialog.setNeutralButton(context.getString(if (isFinal) R.string.exit
        else if (storageIncluded) R.string.error_permissionsDenied_continue else android.R.string.ok)) {
            // This is checked after isFinal, so when SMS or storage permission is in the list
            // the button continues to the main screen. That path also records that permissions
            // were ignored.
            if (isFinal) context.finish() else if (storageIncluded) {
                prefs.permissionsIgnoredOnStart = true
                context.startActivity(Intent(context, Activities.mainActivity))
                context.finish()
            } else dialog.dismiss()
        }
        dialog.show()
    }

    fun showPermissionsRationaleDialog(context: Activity, resultPerms: List<String>,
                                       requestCode: Int, todo: () -> Unit) {
        // READ_SMS is checked first, so a list with both SMS and storage permissions gets the SMS
        // text. Storage and both media-read permissions share one text, and everything else gets
        // the contacts text.
        val text1 = when {
            resultPerms.contains(Manifest.permission.READ_SMS) ->
                context.getString(R.string.permissions_rationale_writing_sms)
            resultPerms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
            resultPerms.contains(Manifest.permission.READ_MEDIA_IMAGES) ||
            resultPerms.contains(Manifest.permission.READ_MEDIA_VIDEO) ->
                context.getString(R.string.permissions_rationale_writing_storage)
            else -> context.getString(R.string.permissions_rationale_sync_contacts)
        }

        val dialog = CustomDialog(context, context.getString(R.string.permissions_rationale_title),
                text1, true, "")
        dialog.setPositiveButton(context.getString(android.R.string.ok)) {
            // the sync goes on once the activity has the permissions
            (context as? MainActivity)?.afterPermissions = todo
            Permissions.requestPermissions(context, resultPerms.toTypedArray(), requestCode)
            dialog.dismiss()
        }
        when {
            // Only READ_SMS and WRITE_EXTERNAL_STORAGE get a negative button that opens settings.
            // A list with only READ_MEDIA_IMAGES gets the storage text but a plain Cancel.
            resultPerms.contains(Manifest.permission.READ_SMS) -> {
                dialog.setNegativeButton(context.getString(R.string.sms_sync_message_continue)) {
                    context.startActivity(Intent(context, Activities.settingsActivity))
                    dialog.dismiss()
                }
            }
            resultPerms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                dialog.setNegativeButton(context.getString(R.string.error_permissionsDenied_continue)) {
                    context.startActivity(Intent(context, Activities.settingsActivity))
                    dialog.dismiss()
                }
            }
            else -> {
                dialog.setNeutralButton(context.getString(android.R.string.cancel)) {
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    fun showRoamingIsActiveDialog(context: Activity, syncWay: SyncWay) {
        val dialog = CustomDialog(context, context.getString(R.string.sync_activeRoaming_title),
                context.getString(R.string.sync_activeRoaming_msg), false, "")
        dialog.setPositiveButton(context.getString(R.string.sync_activeRoaming_sync)) {
            // Syncs anyway with the syncWay that was passed in, through SyncTools rather than
            // Sync.
            SyncTools.startSync(context, syncWay)
            dialog.dismiss()
        }
        dialog.setNeutralButton(context.getString(android.R.string.cancel)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showSignOutDialog(context: Activity) {
        val dialog = CustomDialog(context, context.getString(R.string.dialog_logOut_title),
                context.getString(R.string.dialog_logOut_text), false, "")
        dialog.setPositiveButton(context.getString(android.R.string.ok)) {
            AppTools.signOut(context)
            dialog.dismiss()
        }
        dialog.setNegativeButton(context.getString(android.R.string.cancel)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showSyncNotPerformedDialog(context: Activity) {
        val prefs = Preferences(context)
        val lastSyncDateMls = prefs.lastSyncDateMls
        val dateString = Tools.getFormattedDateFromLong(context, lastSyncDateMls, false)
        val locale = AppTools.getLocale(context).toString()
        // For the cs_CZ locale, the date fills the first placeholder and the second is empty. Any
        // other locale puts prefs.notifications first and the date second.
        val text = String.format(context.getString(R.string.notification_no_sync_longTime),
                if (locale.equals("cs_CZ")) dateString else prefs.notifications.toString(),
                if (locale.equals("cs_CZ")) "" else dateString)

        val dialog = CustomDialog(context, context.getString(R.string.sync_status_title), text, true, "")
        dialog.setPositiveButton(context.getString(R.string.main_sync_button)) {
            // Goes through the permission check with a two-way sync instead of starting the sync
            // directly, so missing permissions are handled first.
            Permissions.checkPermissionsBeforeSync(context, null, null, SyncWay.twoWay)
            dialog.dismiss()
        }
        dialog.setNeutralButton(context.getString(android.R.string.cancel)) {
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showSyncRequiredDialog(context: Activity, changes: RestSyncResultAdvanced) {
        val dialog = CustomDialog(context, context.getString(R.string.dialog_required_sync_title),
                context.getString(R.string.dialog_required_sync), false,
                context.getString(R.string.dialog_required_sync_bottom))

        // Uses the same result view as the sync result dialog, but with the two flags reversed
        // (false, true).
        dialog.setCustomMessage(UITools.createSyncResultView(context, changes, false,true))
        dialog.setPositiveButton(context.getString(R.string.main_sync_button)) {
            Permissions.checkPermissionsBeforeSync(context, null, null, SyncWay.twoWay)
            dialog.dismiss()
        }
        dialog.setNeutralButton(context.getString(R.string.dialog_plan_notNow)) {
            dialog.dismiss()
        }
        dialog.show()
    }
}
