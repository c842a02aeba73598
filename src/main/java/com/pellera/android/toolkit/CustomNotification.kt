/*
 * Builds and posts Android notifications under one notification id and channel: plain messages,
 * received SMS, progress bars, sync result summaries, and custom RemoteViews layouts with action
 * buttons. The instance holds mutable state that its methods share. showWithSyncResults stores
 * refused-media counts and a byte string, which createNotificationSyncResultView then reads
 * through createNotificationRefusedMedias, so those fields must be set before the view is built.
 * resultPendingIntent is replaced by showWithSyncResults and by the four-argument
 * showCustomBigContentView, and createDefault and showWithProgress reuse whichever one was set
 * last. Every posting method notifies with the same notificationId, so each post replaces the
 * previous one from this instance.
 */
package com.pellera.android.toolkit

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pellera.android.R
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.Changes
import com.pellera.android.app.FcmMessage
import com.pellera.android.app.MediaFileSyncSummary
import com.pellera.android.app.Message
import com.pellera.android.app.NotificationChannelId
import com.pellera.android.app.PimType
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestSyncResultAdvanced
import com.pellera.android.app.SyncRawSummary
import com.pellera.android.app.SyncWay
import com.pellera.android.app.activity.Activities

/**
 * One instance is tied to a single notificationId and channelId, so every show method replaces
 * whatever this instance posted before.
 */
internal class CustomNotification(val context: Context, private val notificationId: Int, private val channelId: NotificationChannelId) {
    /**
     * Cached for the RemoteViews built in createNotificationSyncResultView and
     * createNotificationWithButtonBaseView; other builders read context.packageName directly,
     * which gives the same value.
     */
    private val packageName = context.packageName

    private val smallIcon = R.mipmap.notify_icon_a5

    /**
     * Request code for resultPendingIntent. Android matches PendingIntents by request code and
     * intent identity (action, component), not extras, so showWithSyncResults draws a fresh value
     * when it attaches extras.
     */
    private var uniqueId = 10901
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Default tap target opens the main activity with no action. It is used by createDefault,
     * showDefault and showWithProgress until showWithSyncResults or the four-argument
     * showCustomBigContentView replaces it.
     */
    private var resultPendingIntent = PendingIntent.getActivity(context, uniqueId, Intent(context, Activities.mainActivity), Tools.setPendingIntentFLag())


    /**
     * Refused-media state written by showWithSyncResults and read later in the same call by
     * createNotificationRefusedMedias. The byte string is only refreshed when at least one count
     * is positive.
     */
    private var refusedUploadMediaCount = 0
    private var refusedDownloadMediaCount = 0
    private var refusedUploadMediaBytes = ""

    /**
     * Returns the expanded layout with the text forced visible and red, without posting it; the
     * caller has to attach it, for example through the three-argument showCustomBigContentView.
     * Summary rows and buttons keep the visibility the layout defines.
     */
    fun canceledSyncNotification(message: Message): RemoteViews {
        val customView = RemoteViews(context.packageName, R.layout.custom_notification_expanded)
        customView.setTextViewText(R.id.title, message.title)
        customView.setTextViewText(R.id.text, message.text)
        customView.setViewVisibility(R.id.text, View.VISIBLE)
        customView.setTextColor(R.id.text, Color.RED)
        return customView
    }

    /**
     * Cancels any id passed in, not only this instance's notificationId.
     */
    fun cancel(id: Int) {
        notificationManager.cancel(id)
    }

    /**
     * Builds without posting. The tap target is the shared resultPendingIntent, so the target
     * depends on which show method ran last; auto-cancel removes the notification once it is
     * tapped.
     */
    fun createDefault(message: Message): Notification {
        val builder = NotificationCompat.Builder(context, channelId.toString())
                .setSmallIcon(smallIcon)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setOngoing(false)
                .setAutoCancel(true)

        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)

        return builder.build()
    }

    /**
     * Posting under notificationId replaces any notification this instance shows, including a
     * progress bar.
     */
    fun showDefault(message: Message) {
        val notification = createDefault(message)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Uses the system chat icon instead of the app icon. The ticker joins title and text, e.g.
     * "Anna: hi". The tap opens the caller's pendingIntent, and resultPendingIntent is left alone.
     * setDefaults only matters below Android O; from O on, the channel decides sound and
     * vibration.
     */
    fun showReceivedSMS(message: Message, pendingIntent: PendingIntent) {
        val ticker = "${message.title}: ${message.text}"
        val builder = NotificationCompat.Builder(context, channelId.toString())
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentIntent(pendingIntent)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setTicker(ticker)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.text))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Posts the outcome of a sync. It picks a tap intent, works out a one-line collapsed text, and
     * attaches an expanded custom view only when there is something to show. It also updates
     * resultPendingIntent and the refused-media fields as a side effect, even when it returns
     * early without posting.
     */
    fun showWithSyncResults(message: Message, result: RestSyncResultAdvanced, automaticNotificationWithProgress: Boolean) {
        var bigText = message.text
        val resultIntent = Intent(context, Activities.mainActivity)

        // Automatic runs carry the whole result as JSON under CHANGES_DETECTED. They take a new
        // uniqueId so this PendingIntent does not reuse an older one that has stale extras.
        // bigText becomes the parsed change list.
        if (automaticNotificationWithProgress) {
            val changesJson = GsonTools.createJsonFromSyncResult(result)
            resultIntent.action = "CHANGES_DETECTED"
            resultIntent.putExtra("CHANGES_RESULT", changesJson)
            uniqueId = Tools.getUniqueLikeId()
            bigText = Tools.parseChangesToString(context, result)
        }
        else {
            // Manual results keep the current uniqueId and pass no extras.
            resultIntent.action = "NOTIFICATION_SYNC_RESULTS"
        }

        // Replaces the shared tap target, so later showDefault or showWithProgress calls also open
        // this intent.
        resultPendingIntent = PendingIntent.getActivity(context, uniqueId, resultIntent, Tools.setPendingIntentFLag())

        // Two autoSync strings joined by a blank line. They are only used when the server asks for
        // SMS sync.
        val mediaBuilder = StringBuilder()
        mediaBuilder.append(context.getString(R.string.autoSync_notification_text))
        mediaBuilder.append("\n\n")
        mediaBuilder.append(context.getString(R.string.autoSync_notification_text2))

        // text of the expanded view: sms sync request, refused media summary or the message text
        var bigText2 = if (!result.smsSyncRequired) "" else  mediaBuilder.toString()
        // Because mediaBuilder always contains "\n\n", bigText2 is empty exactly when
        // smsSyncRequired is false, and then it falls back to the message text.
        if(bigText2 == "") bigText2 = message.text

        // Upload refusals are counted with SyncWay.fromClient and restore refusals with
        // SyncWay.fromServer. Both counts are kept on the instance for
        // createNotificationRefusedMedias.
        refusedUploadMediaCount = Tools.getRefusedMediaCount(input = result, direction = SyncWay.fromClient)
        refusedDownloadMediaCount = Tools.getRefusedMediaCount(input = result, direction = SyncWay.fromServer)
        if (refusedUploadMediaCount > 0 || refusedDownloadMediaCount > 0 ) {
            // Missing summaries are replaced with defaults so the sums below can run. totalBytes
            // is force-unwrapped, so it must be non-null on whichever summary ends up here, or
            // this throws.
            val summaryPhotos = result.summaryPhotos ?: MediaFileSyncSummary()
            val summaryVideos = result.summaryVideos ?: MediaFileSyncSummary()
            // Adds only the quota and server-side refused byte counters, so the string describes
            // refused uploads. Example: 2 MB quota-refused photos plus 1 MB connection-refused
            // videos gives 3 MB, which is then formatted.
            val photoBytes = summaryPhotos.totalBytes!!.quotaLimitRefused + summaryPhotos.totalBytes!!.serverErrorRefused + summaryPhotos.totalBytes!!.serverWifiLimitRefused + summaryPhotos.totalBytes!!.serverDataLimitRefused + summaryPhotos.totalBytes!!.serverConnectionRefused +
                    summaryPhotos.totalBytes!!.serverCancelRefused + summaryPhotos.totalBytes!!.serverRoamingRefused + summaryPhotos.totalBytes!!.serverChargingRefused
            val videoBytes = summaryVideos.totalBytes!!.quotaLimitRefused + summaryVideos.totalBytes!!.serverErrorRefused + summaryVideos.totalBytes!!.serverWifiLimitRefused + summaryVideos.totalBytes!!.serverDataLimitRefused + summaryVideos.totalBytes!!.serverConnectionRefused +
                    summaryVideos.totalBytes!!.serverCancelRefused + summaryVideos.totalBytes!!.serverRoamingRefused + summaryVideos.totalBytes!!.serverChargingRefused
            refusedUploadMediaBytes = Tools.getMediaBytesToString(photoBytes + videoBytes)

            // Clearing drops the SMS-sync text. When media were refused, the refused summary
            // replaces both the expanded text (bigText2) and the collapsed text (bigText).
            mediaBuilder.clear()
            if (refusedUploadMediaCount > 0) {
                val uploadResText = Tools.editText(context, PimType.photo, refusedUploadMediaCount, "[${refusedUploadMediaBytes}]", R.string.sync_media_refused, false, SyncWay.fromClient)
                mediaBuilder.append("$refusedUploadMediaCount $uploadResText")
            }
            // A newline goes in only when both directions have refusals. With 3 uploads and 0
            // restores, the result is the single line "3 <refused text>".
            if (refusedUploadMediaCount > 0 && refusedDownloadMediaCount > 0) mediaBuilder.append("\n")
            if (refusedDownloadMediaCount > 0) {
                val downloadResText = Tools.editText(context, PimType.photo, refusedDownloadMediaCount, "", R.string.sync_media_notRestored, false, SyncWay.fromServer)
                mediaBuilder.append("$refusedDownloadMediaCount $downloadResText")
            }
            bigText2 = mediaBuilder.toString()
            bigText = bigText2
        }

        // PRIORITY_HIGH only affects devices below Android O; newer versions use the channel's
        // importance.
        val builder = NotificationCompat.Builder(context, channelId.toString())
                .setSmallIcon(smallIcon)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(false)
                .setAutoCancel(true)

        // Nothing to report: there are no summaries, it is not an automatic run, and no SMS sync
        // is required, so nothing is posted. resultPendingIntent and the refused fields have still
        // been updated by this point.
        if(result.summaryContacts == null && result.summarySms == null && result.summaryPhotos == null && result.summaryVideos == null && !automaticNotificationWithProgress && !result.smsSyncRequired) return
        // The collapsed line keeps only the first line. For example, "3 photos refused\n2 not
        // restored" becomes "3 photos refused".
        if(bigText.contains("\n")) bigText = bigText.substring(0, bigText.indexOf("\n"))
        // A null notice becomes "", so the comparisons below and in
        // createNotificationSyncResultView can test for the empty string.
        val mediaSyncTextInfo = MediaTools.getNewFolderOccurredNotificationText(context, false) ?: ""

        builder.setContentText(bigText)
        // The custom expanded view is attached only if any condition gives it content; otherwise
        // the notification shows just title and collapsed text. The view receives the full
        // multi-line bigText2, not the shortened bigText.
        if(Tools.computeChangesFromSummary(result, Changes.all) > 0 || automaticNotificationWithProgress || refusedUploadMediaCount > 0 || refusedDownloadMediaCount > 0 || result.smsSyncRequired || mediaSyncTextInfo != "") {
            val customView = createNotificationSyncResultView(message = Message(message.title, bigText2), bottomText = mediaSyncTextInfo, serverResponse = result, automaticQuickInfoWithChanges = automaticNotificationWithProgress)
            // DecoratedCustomViewStyle keeps the system header and icon around the custom layout.
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            builder.setCustomContentView(customView)
        }

        val notification = builder.build()
        notificationManager.notify(notificationId, notification)
    }



    /**
     * The caller supplies the tap intent, and the full text appears when the notification is
     * expanded. The shared resultPendingIntent is not changed.
     */
    fun showWithBigText(message: Message, pendingIntent: PendingIntent) {
        val builder = NotificationCompat.Builder(context, channelId.toString())
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.text))
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(false)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Shows a caller-built RemoteViews inside the system decoration. It can pair with
     * canceledSyncNotification or createFCMNotificationWithButtonView, which build views without
     * posting them.
     */
    fun showCustomBigContentView(message: Message, pendingIntent: PendingIntent, customView: RemoteViews) {
        val builder = NotificationCompat.Builder(context, channelId.toString())
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(customView)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(false)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * progress is read against a maximum of 100. For example, 40 draws a 40% bar, and null
     * switches to an indeterminate bar. Repeated calls update the same notification because the id
     * is fixed.
     */
    fun showWithProgress(message: Message, progress: Int?) {
        val builder = NotificationCompat.Builder(context, channelId.toString())
                .setSmallIcon(smallIcon)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(message.title)
                .setContentText(message.text)

                if(progress != null) builder.setProgress(100, progress, false)
                else builder.setProgress(100, 0, true)

        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Builds, but does not post, a title and text view with one action button that fires the
     * pending intent from Tools for this message and requestCode. Distinct request codes keep
     * separate messages from sharing one PendingIntent.
     */
    fun createFCMNotificationWithButtonView(fcmMessage: FcmMessage, requestCode: Int): RemoteViews {
        val customView = createNotificationWithButtonBaseView(fcmMessage, "")

        val pendingIntent = Tools.getNotificationUserActionPendingIntent(context, fcmMessage, requestCode)
        customView.setOnClickPendingIntent(R.id.sync_button, pendingIntent)
        // The two known user actions get localized labels; any other userAction value is shown as
        // the button label unchanged.
        val buttonText = if (fcmMessage.userAction == Receivers.NOTIFICATION_USER_ACTION_REDIRECT) {
            context.getString(R.string.notification_action_open)
        } else if (fcmMessage.userAction == Receivers.NOTIFICATION_USER_ACTION_SYNCHRONIZE) {
            context.getString(R.string.sync_sms_notPremium_sync)
        } else fcmMessage.userAction
        customView.setTextViewText(R.id.sync_button, buttonText)

        // Set button visibility
        customView.setViewVisibility(R.id.sync_button, View.VISIBLE)
        // Only the single action button is offered; the base view leaves do-not-show at its layout
        // default, so it is hidden explicitly.
        customView.setViewVisibility(R.id.doNotShow_button, View.GONE)
        return customView
    }

    /**
     * Inflates one value and label row and appends it to notification_base. Rows appear in call
     * order, so the order of calls in createNotificationSyncResultView sets the visual order.
     * Normal rows are grey (#797979) and flagged rows are red.
     */
    private fun addRemoteViewsItem(remoteViews: RemoteViews, value: String, label: String, showInRed: Boolean) {
        val items = RemoteViews(context.packageName, R.layout.custom_dialog_item_row)
        items.setTextViewText(R.id.value, value)
        items.setTextViewText(R.id.label, label)
        items.setTextColor(R.id.value, if (showInRed) Color.RED else Color.parseColor("#797979"))
        items.setTextColor(R.id.label, if (showInRed) Color.RED else Color.parseColor("#797979"))
        remoteViews.addView(R.id.notification_base, items)
    }

    /**
     * Overwrites the main text with a red, detailed refusal report that includes reasons. It must
     * run after createNotificationSyncResultView sets the text, or it would be overwritten. It
     * reads the counts that showWithSyncResults stored, and does nothing when both are zero.
     */
    private fun createNotificationRefusedMedias(customView: RemoteViews, serverResult: RestSyncResultAdvanced) {
        if(refusedUploadMediaCount <= 0 && refusedDownloadMediaCount <= 0) return

        val builderText = StringBuilder()
        // add detailed information about refused upload medias (perform backup)
        if (refusedUploadMediaCount > 0) {
            // Passes true here, while the collapsed summary in showWithSyncResults passes false
            // for the same counts.
            val modifiedSyncResultText = Tools.editText(context, PimType.photo, refusedUploadMediaCount, "[${refusedUploadMediaBytes}]", R.string.sync_media_refused, true, SyncWay.fromClient)
            builderText.append("$refusedUploadMediaCount $modifiedSyncResultText")
            val refusedCauseText = getUploadRefusedReasonWhy(serverResult)
            // The reasons are a StringBuilder that already ends in "\r", and they are formatted
            // into the due-to string.
            builderText.append(context.getString(R.string.sync_media_refused_due_to, refusedCauseText))
        }

        // Upload and restore paragraphs are separated by CRLF only when both exist.
        if (refusedUploadMediaCount > 0 && refusedDownloadMediaCount > 0) builderText.append("\r\n")
        // add detailed information about refused download medias (perform restore)
        if (refusedDownloadMediaCount > 0) {
            val modifiedSyncResultText = Tools.editText(context, PimType.photo, refusedDownloadMediaCount, "", R.string.sync_media_notRestored, true, SyncWay.fromServer)
            builderText.append("$refusedDownloadMediaCount $modifiedSyncResultText")
            val refusedCauseText = getDownloadRefusedReasonWhy(serverResult)
            builderText.append(context.getString(R.string.sync_media_refused_due_to, refusedCauseText))
        }
        customView.setTextViewText(R.id.text, builderText)
        customView.setTextColor(R.id.text, Color.RED)
    }

    /**
     * Builds the expanded sync-result layout in a fixed order: title and text, bottom notice,
     * refused-media detail, device changes, server changes, a no-changes row, then one of three
     * button states. Returns the view without posting it.
     */
    private fun createNotificationSyncResultView(message: Message, bottomText: String, serverResponse: RestSyncResultAdvanced, automaticQuickInfoWithChanges: Boolean): RemoteViews {
        val summaryContacts = serverResponse.summaryContacts
        val summarySms = serverResponse.summarySms
        val summaryCalllogs = serverResponse.summaryCallLogs
        val summaryPhotos = serverResponse.summaryPhotos
        val summaryVideos = serverResponse.summaryVideos

        val customView = RemoteViews(packageName, R.layout.custom_notification_expanded)
        customView.setTextViewText(R.id.title, message.title)
        // The text is hidden when it is empty or equals the no-changes message, because the
        // no-changes case gets its own row below.
        if(message.text == "" || message.text == context.getString(R.string.sync_success_message_noChanges)) {
            customView.setViewVisibility(R.id.text, View.GONE)
        }
        else {
            customView.setTextViewText(R.id.text, message.text)
            customView.setViewVisibility(R.id.text, View.VISIBLE)
        }

        if(bottomText == "") customView.setViewVisibility(R.id.bottom_text, View.GONE)
        else {
            customView.setTextViewText(R.id.bottom_text, bottomText)
            customView.setViewVisibility(R.id.bottom_text, View.VISIBLE)
        }

        customView.setViewVisibility(R.id.notification_base, View.VISIBLE)
        // The refusal detail is only attempted when a photo or video summary exists, and it
        // replaces the text set above.
        if(summaryPhotos != null || summaryVideos != null)
            createNotificationRefusedMedias(customView, serverResponse)

        // Device section: a header row followed by created, updated and deleted rows per type.
        // Automatic runs use the changes wording for the header.
        if (Tools.computeChangesFromSummary(serverResponse, Changes.client) > 0) {
            val changes = if (automaticQuickInfoWithChanges) context.getString(R.string.sync_notification_changes) else context.getString(R.string.sync_success_notification_device)
            addRemoteViewsItem(customView, "${changes}:", "", false)

            if (summaryContacts != null) {
                // contacts.client is force-unwrapped, so it must be non-null whenever a contacts
                // summary is present and client changes exist. The other types pass nullable
                // parts, which createNotificationSyncSummary skips.
                createNotificationSyncSummary(PimType.contact, customView, summaryContacts.client!!, null, R.string.sync_items_created, R.string.sync_items_updated, R.string.sync_items_deleted)
            }
            if (summarySms != null) {
                // SMS and call logs pass the created string for updated rows as well.
                createNotificationSyncSummary(PimType.sms, customView, summarySms.client, null, R.string.sync_items_created, R.string.sync_items_created, R.string.sync_items_deleted)
            }
            if (summaryCalllogs != null) {
                createNotificationSyncSummary(PimType.phonecall, customView, summaryCalllogs.client, null, R.string.sync_items_created, R.string.sync_items_created, R.string.sync_items_deleted)
            }

            // Device-side media rows get no size (mediaSummary is null). The server section below
            // passes the summary, so created and updated rows there show MB.
            if (summaryPhotos != null) {
                createNotificationSyncSummary(PimType.photo, customView, summaryPhotos.client, null, R.string.sync_items_created, R.string.sync_items_updated, R.string.sync_items_deleted)
            }
            if (summaryVideos != null) {
                createNotificationSyncSummary(PimType.video, customView, summaryVideos.client, null, R.string.sync_items_created, R.string.sync_items_updated, R.string.sync_items_deleted)
            }
        }

        if (Tools.computeChangesFromSummary(serverResponse, Changes.server) > 0) {
            addRemoteViewsItem(customView, "${context.getString(R.string.sync_success_notification_server)}:", "", false)

            if (summaryContacts != null) {
                createNotificationSyncSummary(PimType.contact, customView, summaryContacts.server, null, R.string.sync_items_created, R.string.sync_items_updated, R.string.sync_items_deleted)
            }
            if (summarySms != null) {
                createNotificationSyncSummary(PimType.sms, customView, summarySms.server, null, R.string.sync_items_created, R.string.sync_items_created, R.string.sync_items_deleted)
            }
            if (summaryCalllogs != null) {
                createNotificationSyncSummary(PimType.phonecall, customView, summaryCalllogs.server, null, R.string.sync_items_created, R.string.sync_items_created, R.string.sync_items_deleted)
            }

            if (summaryPhotos != null) {
                createNotificationSyncSummary(PimType.photo, customView, summaryPhotos.server, summaryPhotos, R.string.sync_items_created, R.string.sync_items_updated, R.string.sync_items_deleted)
            }
            if (summaryVideos != null) {
                createNotificationSyncSummary(PimType.video, customView, summaryVideos.server, summaryVideos, R.string.sync_items_created, R.string.sync_items_updated, R.string.sync_items_deleted)
            }
        }

        // Only manual results get an explicit no-changes row; an automatic run with no changes
        // shows no item rows.
        if (Tools.computeChangesFromSummary(serverResponse, Changes.all) == 0 && !automaticQuickInfoWithChanges) {
            addRemoteViewsItem(customView, "${context.getString(R.string.sync_success_message_noChanges)}", "", false)
        }

        // addNewFoldersToBackup decides whether new-folder notices get an add-folders button.
        val preferences = Preferences(context)
        val changesDetected = automaticQuickInfoWithChanges
        val autoBackup = preferences.addNewFoldersToBackup
        // Three button states. Automatic runs get the sync button, which keeps the label defined
        // in the layout. A folder notice while auto-add is off gets the folder-settings button.
        // Anything else hides the button and its divider.
        if (changesDetected) {
            customView.setViewVisibility(R.id.sync_button, View.VISIBLE)
            customView.setViewVisibility(R.id.line_above_button, View.VISIBLE)
            // From Android 12 (S), an activity may not be started from a receiver launched by a
            // notification tap, so from S on the button opens the main activity directly and older
            // versions broadcast to the receiver.
            val runAutoSync = Intent(context, if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Receivers.notificationActionReceiver else Activities.mainActivity)
            runAutoSync.action = Receivers.NOTIFICATION_ACTION_SYNC
            val buttonPendingIntent = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.getBroadcast(context, Receivers.NOTIFICATION_ACTION, runAutoSync, Tools.setPendingIntentFLag())
                else PendingIntent.getActivity(context, Receivers.NOTIFICATION_ACTION, runAutoSync, Tools.setPendingIntentFLag())
            customView.setOnClickPendingIntent(R.id.sync_button, buttonPendingIntent)
        }
        else if (bottomText != "" && !autoBackup) {
            customView.setViewVisibility(R.id.sync_button, View.VISIBLE)
            customView.setViewVisibility(R.id.line_above_button, View.VISIBLE)
            val startSettings = Intent(context, if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Receivers.notificationActionReceiver else Activities.mainActivity)
            startSettings.action = MediaTools.NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_IGNORED
            // Request code 99 keeps this PendingIntent separate from the NOTIFICATION_ACTION one
            // used for the sync button.
            val buttonPendingIntent = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.getBroadcast(context, 99, startSettings, Tools.setPendingIntentFLag())
                else PendingIntent.getActivity(context, 99, startSettings, Tools.setPendingIntentFLag())
            customView.setOnClickPendingIntent(R.id.sync_button, buttonPendingIntent)
            customView.setTextViewText(R.id.sync_button, context.getString(R.string.mediaSync_settings_newFolders_addButton))
        }
        else {
            customView.setViewVisibility(R.id.sync_button, View.GONE)
            customView.setViewVisibility(R.id.line_above_button, View.GONE)
        }

        return customView
    }

    /**
     * Adds one row for each positive created, updated or deleted count. A null part adds nothing.
     * Example: created 5, updated 0, deleted 2 gives two rows. With a media summary, the created
     * and updated rows include a size; deleted rows never do.
     */
    private fun createNotificationSyncSummary(type: PimType, customView: RemoteViews, serverPart: SyncRawSummary?, mediaSummary: MediaFileSyncSummary?, resCreate: Int, resUpdate: Int, resDelete: Int) {
        if(serverPart != null) {
            if (serverPart.created > 0) {
                // totalBytes is force-unwrapped when mediaSummary is non-null, so it must be set
                // whenever such a count is positive.
                val text = Tools.editText(context, type, serverPart.created, if(mediaSummary != null) Tools.getMediaBytesToMB(mediaSummary.totalBytes!!.created) else "", resCreate, false, SyncWay.twoWay)
                addRemoteViewsItem(customView, "${serverPart.created}", text, false)
            }
            if (serverPart.updated > 0) {
                val text = Tools.editText(context, type, serverPart.updated, if(mediaSummary != null) Tools.getMediaBytesToMB(mediaSummary.totalBytes!!.updated) else "",resUpdate, false, SyncWay.twoWay)
                addRemoteViewsItem(customView, "${serverPart.updated}", text, false)
            }
            if (serverPart.deleted > 0) {
                val text = Tools.editText(context, type, serverPart.deleted, "",resDelete, false, SyncWay.twoWay)
                addRemoteViewsItem(customView, "${serverPart.deleted}", text, false)
            }
        }
    }

    /**
     * A shared base for button notifications: the text is hidden when empty, the summary rows
     * container is hidden, and the button and divider are shown. The button's label and click
     * target are left to the caller; do-not-show keeps its layout default.
     */
    private fun createNotificationWithButtonBaseView(message: Message, bottomText: String): RemoteViews {
        val customView = RemoteViews(packageName, R.layout.custom_notification_expanded)
        customView.setTextViewText(R.id.title, message.title)

        if(message.text != "") {
            customView.setTextViewText(R.id.text, message.text)
            customView.setViewVisibility(R.id.text, View.VISIBLE)
        }
        else {
            customView.setViewVisibility(R.id.text, View.GONE)
        }

        if(bottomText == "") customView.setViewVisibility(R.id.bottom_text, View.GONE)
        else {
            customView.setTextViewText(R.id.bottom_text, bottomText)
            customView.setViewVisibility(R.id.bottom_text, View.VISIBLE)
        }

        customView.setViewVisibility(R.id.notification_base, View.GONE)
        customView.setViewVisibility(R.id.sync_button, View.VISIBLE)
        customView.setViewVisibility(R.id.line_above_button, View.VISIBLE)

        return customView
    }

    /**
     * Wires the buttons according to notificationUserAction. The storage-full offer and the
     * media-sync offer both get a settings button and, if requested, a do-not-show button.
     * Sync-not-performed gets a sync button. Any other action leaves the button visible with no
     * click target.
     */
    private fun createNotificationWithButtonView(message: Message, bottomText: String, notificationUserAction: String, storageFullShowDoNotShowAgain: Boolean): RemoteViews {
        val customView = createNotificationWithButtonBaseView(message, bottomText)
        // notifyAction is reused and gets its action only in the branches that need it; the
        // settings buttons use their own intents.
        val notifyAction = Intent(context, if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Receivers.notificationActionReceiver else Activities.mainActivity)
        if(notificationUserAction == Receivers.NOTIFICATION_SHOW_OFFER_STORAGE) {
            if(storageFullShowDoNotShowAgain) {
                notifyAction.action = Receivers.NOTIFICATION_STORAGE_FULL_DO_NOT_SHOW_AGAIN

                // NOTIFICATION_DO_NOT_SHOW and NOTIFICATION_SHOW_SETTINGS are different request
                // codes, so the two buttons keep separate PendingIntents.
                val buttonPendingIntent = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.getBroadcast(context, Receivers.NOTIFICATION_DO_NOT_SHOW, notifyAction, Tools.setPendingIntentFLag())
                    else PendingIntent.getActivity(context, Receivers.NOTIFICATION_DO_NOT_SHOW, notifyAction, Tools.setPendingIntentFLag())
                customView.setOnClickPendingIntent(R.id.doNotShow_button, buttonPendingIntent)
                customView.setViewVisibility(R.id.doNotShow_button, View.VISIBLE)
            }
            val settingsAction = Intent(context, if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Receivers.notificationActionReceiver else Activities.mainActivity)
            settingsAction.action = Receivers.NOTIFICATION_ACTION_SETTINGS
            val buttonPendingIntent = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.getBroadcast(context, Receivers.NOTIFICATION_SHOW_SETTINGS, settingsAction, Tools.setPendingIntentFLag())
                else PendingIntent.getActivity(context, Receivers.NOTIFICATION_SHOW_SETTINGS, settingsAction, Tools.setPendingIntentFLag())
            customView.setOnClickPendingIntent(R.id.sync_button, buttonPendingIntent)
            customView.setTextViewText(R.id.sync_button, context.getString(R.string.dialog_mediaCheck_button))
        }
        else if(notificationUserAction == Receivers.NOTIFICATION_ACTION_SHOW_MEDIA_SYNC_OFFER) {
            if(storageFullShowDoNotShowAgain) {
                // Same as the storage branch but with the general do-not-show action.
                notifyAction.action = Receivers.NOTIFICATION_DO_NOT_SHOW_AGAIN

                val buttonPendingIntent = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.getBroadcast(context, Receivers.NOTIFICATION_DO_NOT_SHOW, notifyAction, Tools.setPendingIntentFLag())
                    else PendingIntent.getActivity(context, Receivers.NOTIFICATION_DO_NOT_SHOW, notifyAction, Tools.setPendingIntentFLag())
                customView.setOnClickPendingIntent(R.id.doNotShow_button, buttonPendingIntent)
                customView.setViewVisibility(R.id.doNotShow_button, View.VISIBLE)
            }
            val settingsAction = Intent(context, if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Receivers.notificationActionReceiver else Activities.mainActivity)
            // NEW_TASK plus CLEAR_TASK makes the activity launch replace any existing task; only
            // the media-sync offer sets these flags.
            settingsAction.flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            settingsAction.action = Receivers.NOTIFICATION_ACTION_SETTINGS
            val buttonPendingIntent = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.getBroadcast(context, Receivers.NOTIFICATION_SHOW_SETTINGS, settingsAction, Tools.setPendingIntentFLag())
            else PendingIntent.getActivity(context, Receivers.NOTIFICATION_SHOW_SETTINGS, settingsAction, Tools.setPendingIntentFLag())
            customView.setOnClickPendingIntent(R.id.sync_button, buttonPendingIntent)
            customView.setTextViewText(R.id.sync_button, context.getString(R.string.dialog_mediaCheck_button))
        }
        else if(notificationUserAction == Receivers.NOTIFICATION_SHOW_SYNC_NOT_PERFORMED) {
            notifyAction.action = Receivers.NOTIFICATION_ACTION_SYNC
            val buttonPendingIntent = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.getBroadcast(context, Receivers.NOTIFICATION_ACTION, notifyAction, Tools.setPendingIntentFLag())
                else PendingIntent.getActivity(context, Receivers.NOTIFICATION_ACTION, notifyAction, Tools.setPendingIntentFLag())
            customView.setOnClickPendingIntent(R.id.sync_button, buttonPendingIntent)
            customView.setTextViewText(R.id.sync_button, context.getString(R.string.main_sync_button))

            customView.setViewVisibility(R.id.sync_button, View.VISIBLE)
            // Only the sync button is offered here, whatever storageFullShowDoNotShowAgain says.
            customView.setViewVisibility(R.id.doNotShow_button, View.GONE)
        }
        return customView
    }

    /**
     * Posts a button notification whose body tap opens the main activity with
     * notificationUserAction as the intent action, under the fixed request code 183337. This
     * replaces the shared resultPendingIntent, which later createDefault and showWithProgress
     * calls reuse.
     */
    fun showCustomBigContentView(message: Message, bottomText: String, notificationUserAction: String, storageNotificationShowDoNotShowAgain: Boolean) {
        val tagOfPendingIntent = Intent(context, Activities.mainActivity)
        tagOfPendingIntent.action = notificationUserAction
        resultPendingIntent = PendingIntent.getActivity(context, 183337, tagOfPendingIntent, Tools.setPendingIntentFLag())

        val customView = createNotificationWithButtonView(message = message, bottomText = bottomText, notificationUserAction = notificationUserAction, storageFullShowDoNotShowAgain = storageNotificationShowDoNotShowAgain)
        val builder = NotificationCompat.Builder(context, channelId.toString())
                .setSmallIcon(smallIcon)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(customView)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(false)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Lists restore refusal reasons from the client-side counters of photos and videos, where
     * either count above zero includes that reason. Labels after the first are preceded by ",\r\n"
     * and the result ends in "\r". Example: charging and roaming give "charging,\r\nroaming\r".
     * With no counters set, it returns just "\r".
     */
    private fun getDownloadRefusedReasonWhy(result: RestSyncResultAdvanced):  StringBuilder {
        val reason = StringBuilder()
        // Null summaries become defaults so the counter checks can run on both media types.
        val summaryPhotos = result.summaryPhotos ?: MediaFileSyncSummary()
        val summaryVideos = result.summaryVideos ?: MediaFileSyncSummary()

        // canceled transfers
        if (summaryPhotos.clientCancelRefused > 0 || summaryVideos.clientCancelRefused > 0) {
            var text = context.getString(R.string.sync_media_cancelRefused_short)
            reason.append(text)
        }
        // refused due to charging condition
        if (summaryPhotos.clientChargingRefused > 0 || summaryVideos.clientChargingRefused > 0) {
            var text = context.getString(R.string.sync_media_chargingRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // connection failure
        if (summaryPhotos.clientConnectionRefused > 0 || summaryVideos.clientConnectionRefused > 0) {
            var text = context.getString(R.string.sync_media_connectionRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // data limit exceeded
        if (summaryPhotos.clientDataLimitRefused > 0 || summaryVideos.clientDataLimitRefused > 0) {
            var text = context.getString(R.string.sync_media_dataRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // device error
        if (summaryPhotos.clientErrorRefused > 0 || summaryVideos.clientErrorRefused > 0) {
            // Restore errors use the restore wording; getUploadRefusedReasonWhy uses the backup
            // wording.
            var text = context.getString(R.string.sync_media_errorRefused_restore_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // roaming
        if (summaryPhotos.clientRoamingRefused > 0 || summaryVideos.clientRoamingRefused > 0) {
            var text = context.getString(R.string.sync_media_roamingRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // wi-fi limit exceeded
        if (summaryPhotos.clientWifiLimitRefused > 0 || summaryVideos.clientWifiLimitRefused > 0) {
            var text = context.getString(R.string.sync_media_wifiRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // not enough space on the restore target
        if (summaryPhotos.clientNoSpaceRefused > 0 || summaryVideos.clientNoSpaceRefused > 0) {
            // The no-space reason is checked only for restores.
            var text = context.getString(R.string.sync_media_noSpaceRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }

        reason.append("\r")
        return reason
    }

    /**
     * Lists upload refusal reasons in the same format as getDownloadRefusedReasonWhy, but reads
     * the quota counters and the server-side counters. It checks the same fields that
     * showWithSyncResults sums into refusedUploadMediaBytes, and the quota reason, when present,
     * is always listed first.
     */
    private fun getUploadRefusedReasonWhy(result: RestSyncResultAdvanced):  StringBuilder {
        val reason = StringBuilder()
        val summaryPhotos = result.summaryPhotos ?: MediaFileSyncSummary()
        val summaryVideos = result.summaryVideos ?: MediaFileSyncSummary()

        // storage quota exceeded
        if (summaryPhotos.quotaLimitRefused > 0 || summaryVideos.quotaLimitRefused > 0) {
            var text = context.getString(R.string.sync_media_limitRefused_short)
            reason.append(text)
        }
        // canceled transfers
        if (summaryPhotos.serverCancelRefused > 0 || summaryVideos.serverCancelRefused > 0) {
            var text = context.getString(R.string.sync_media_cancelRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // refused due to charging condition
        if (summaryPhotos.serverChargingRefused > 0 || summaryVideos.serverChargingRefused > 0) {
            var text = context.getString(R.string.sync_media_chargingRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // connection failure
        if (summaryPhotos.serverConnectionRefused > 0 || summaryVideos.serverConnectionRefused > 0) {
            var text = context.getString(R.string.sync_media_connectionRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // data limit exceeded
        if (summaryPhotos.serverDataLimitRefused > 0 || summaryVideos.serverDataLimitRefused > 0) {
            var text = context.getString(R.string.sync_media_dataRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // server error
        if (summaryPhotos.serverErrorRefused > 0 || summaryVideos.serverErrorRefused > 0) {
            var text = context.getString(R.string.sync_media_errorRefused_backup_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // roaming
        if (summaryPhotos.serverRoamingRefused > 0 || summaryVideos.serverRoamingRefused > 0) {
            var text = context.getString(R.string.sync_media_roamingRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }
        // wi-fi limit exceeded
        if (summaryPhotos.serverWifiLimitRefused > 0 || summaryVideos.serverWifiLimitRefused > 0) {
            var text = context.getString(R.string.sync_media_wifiRefused_short)
            if(reason.isNotEmpty()) text = ",\r\n${text}"
            reason.append(text)
        }

        reason.append("\r")
        return reason
    }
}
