/*
 * Builds and posts the app's notifications: channel setup, the foreground-service notification,
 * and notices about sync results, large deletions, push messages, media sync offers, missing
 * permissions, received SMS and overdue sync. The show methods choose a notification id and
 * channel and assemble texts from string resources. They pass these, as a Message and often with a
 * PendingIntent, to CustomNotification, which renders and posts them. A fixed id makes a new
 * notification replace an older one with that id, while ids from Tools.getUniqueLikeId let
 * notifications stack. Both media offers write recommendedMediaSyncLastCheck, so posting the
 * storage offer also restarts the weekly wait of the general offer.
 */
package com.pellera.android.toolkit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.pellera.android.R
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.FcmMessage
import com.pellera.android.app.Message
import com.pellera.android.app.NotificationChannelId
import com.pellera.android.app.PimType
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestSyncResultAdvanced
import com.pellera.android.app.activity.Activities

import java.sql.Date

object Notifications {

    /**
     * NOTIFICATION_LOCAL_ID is shared by the deletes warning, both media offers and the
     * overdue-sync notice, so each of these replaces whichever of them is currently showing.
     */
    const val NOTIFICATION_SYNC_RESULTS = "NOTIFICATION_SYNC_RESULTS"
    const val NOTIFICATION_SYNC_ID = 123456
    const val NOTIFICATION_LOCAL_ID = 654321
    const val NOTIFICATION_NO_PERMISSIONS_ID = 321654

    fun cancelNotification(context: Context, id: Int?) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A null id does nothing.
        if (id != null) {
            notificationManager.cancel(id)
        }
    }

    fun createAllNotificationChannels(context: Context) {
        // Channels exist only from Android O, so earlier versions skip this block.
        // createNotificationChannel uses the API 26 NotificationChannel class and must not be
        // reached below O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            val syncChannel = createNotificationChannel(
                NotificationChannelId.Sync.toString(),
                context.getString(R.string.notification_channel_sync)
            )
            val serverChannel = createNotificationChannel(
                NotificationChannelId.Push.toString(),
                context.getString(R.string.notification_channel_serverInfo)
            )
            val localChannel = createNotificationChannel(
                NotificationChannelId.Local.toString(),
                context.getString(R.string.notification_channel_localInfo)
            )
            val channelsForCreate = arrayOf(syncChannel, serverChannel, localChannel)
            notificationManager.createNotificationChannels(channelsForCreate.toList())
        }
    }

    fun createForegroundNotification(context: Context): Notification {

        // On Android O and later the Sync channel must already exist, for example from
        // createAllNotificationChannels. The texts are fixed, and priority 0 is the default
        // priority.
        val serviceNotificationBuilder = NotificationCompat.Builder(context, NotificationChannelId.Sync.toString())

        var serviceNotification = serviceNotificationBuilder.setSmallIcon(R.mipmap.notify_icon_a5)
            .setContentTitle("Sync")
            .setContentText("start...")
            .setCategory("service")
            .setPriority(0).build()

        return serviceNotification
    }

    fun createNotificationChannel(channelId: String, channelName: String): NotificationChannel {
        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        )

        channel.setLightColor(Color.BLUE)
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
        // Only the Push channel keeps the default sound; the Sync and Local channels are silent.
        if (channelId != NotificationChannelId.Push.toString()) {
            channel.setSound(null, null)
        }

        return channel
    }

    fun showBigDeletesNotification(context: Context, bySync: Boolean, pimType: PimType) {
        // SMS always opens the device-side warning. For contacts, bySync selects the device-side
        // warning and otherwise the server-side one.
        val intent = Intent(
            context,
            if (pimType == PimType.sms) {
                Activities.deleteWarningDeviceActivity
            }
            else if (bySync) {
                Activities.deleteWarningDeviceActivity
            }
            else {
                Activities.deleteWarningServerActivity
            }
        )

        // Contact stays contact; every other type, including phonecall, is sent as sms.
        intent.putExtra("pimType", if (pimType == PimType.contact) PimType.contact else PimType.sms)

        val pIntent =
            PendingIntent.getActivity(
                context,
                0,
                intent,
                Tools.setPendingIntentFLag()
            )

        val longTitle = context.getString(R.string.autoSyncPrefs_short)
        val statusText = context.getString(R.string.sync_cancel_status)

        val notificationFormat = context.getString(R.string.sync_cancel_notification)
        // For contacts, the two placeholders take the contacts item text and the contacts text.
        // For any other type, both placeholders take the same SMS item string.
        val notificationText = String.format(notificationFormat, context.getString(if (pimType == PimType.contact) R.string.deleteWarning_item_contacts else R.string.deleteWarning_item_sms),
            context.getString(if (pimType == PimType.contact) R.string.deleteWarning_contacts else R.string.deleteWarning_item_sms))

        val contentText = statusText + "\n\n" + notificationText

        val customNotification = CustomNotification(context, NOTIFICATION_LOCAL_ID, NotificationChannelId.Local)
        // The expanded view carries the status plus the explanation, while the collapsed message
        // is the title followed by the status.
        val customNotificationView = customNotification.canceledSyncNotification(Message(longTitle, contentText))
        val message = Message(longTitle, longTitle + " " + statusText)
        customNotification.showCustomBigContentView(message, pIntent, customNotificationView)
    }

    fun showClientChangesNotification(context: Context, resultSummaries: RestSyncResultAdvanced) {
        val customNotification = CustomNotification(context, NOTIFICATION_SYNC_ID, NotificationChannelId.Sync)
        val message = Message(context.getString(R.string.dialog_required_sync_title), "")
        customNotification.showWithSyncResults(message, resultSummaries, true)
    }

    fun showFCMNotification(context: Context, fcmGroup: String?, fcmMessage: FcmMessage) {
        // wake_up messages reuse the sync id and channel, replacing the current sync notification.
        // Any other group gets a fresh id on the Push channel, so those notifications stack.
        val notificationId = if (fcmGroup == "wake_up") NOTIFICATION_SYNC_ID else Tools.getUniqueLikeId()
        val notificationChannelId = if (fcmGroup == "wake_up") NotificationChannelId.Sync else NotificationChannelId.Push
        // Without a user action, a big-text notification opens the generic FCM intent. With one, a
        // custom view with buttons is built for this id, and tapping it uses the generic intent if
        // showPopup is set, or the user-action intent otherwise.
        if (fcmMessage.userAction == null) {
            val pIntent = Tools.getFCMNotificationPendingIntent(context)
            val customNotification = CustomNotification(context, notificationId, notificationChannelId)
            customNotification.showWithBigText(
                Message(fcmMessage.title, fcmMessage.text),
                pIntent
            )
        }
        else {
            val pIntent = if (fcmMessage.showPopup) Tools.getFCMNotificationPendingIntent(context) else Tools.getNotificationUserActionPendingIntent(context, fcmMessage, notificationId)
            val customNotification = CustomNotification(context, notificationId, notificationChannelId)
            val smallView = customNotification.createFCMNotificationWithButtonView(fcmMessage, notificationId)
            customNotification.showCustomBigContentView(
                fcmMessage,
                pIntent,
                smallView
            )
        }
    }

    fun showMediaSyncOfferNotification(context: Context, forceShow: Boolean) {
        val prefs = Preferences(context)

        // The opt-out returns before any time check or preference write.
        if (prefs.dontShowRecommendedMediaSync) {
            return
        }

        val isPremium = Info.isPremiumAccount(prefs.premiumUntil)

        val lastCheckTime = prefs.recommendedMediaSyncLastCheck
        val currentTime = System.currentTimeMillis()
        val timeInterval = currentTime - lastCheckTime

        // offer at most once a week unless the account is premium
        if ((timeInterval >= 604800000L || isPremium) && (!prefs.photosSyncEnabled || !prefs.videosSyncEnabled)) {
            val mediaSyncOfferText = MediaTools.getMediaSyncOfferText(context, prefs)
            val customNotification = CustomNotification(context, NOTIFICATION_LOCAL_ID, NotificationChannelId.Local)
            val notificationTitle = context.getString(R.string.sync_media_title)
            val message = Message(notificationTitle, mediaSyncOfferText)
            // Non-premium users see the premium hint below the text; premium users get an empty
            // bottom line.
            val bottomMessage = if (!isPremium) context.getString(R.string.dialog_mediaCheck_premium) else ""
            customNotification.showCustomBigContentView(
                message,
                bottomMessage,
                Receivers.NOTIFICATION_ACTION_SHOW_MEDIA_SYNC_OFFER,
                forceShow
            )
            prefs.recommendedMediaSyncLastCheck = currentTime
        }
    }

    fun showMediaSyncOfferWhenStorageFullNotification(context: Context, message: String, bottomText: String) {
        val prefs = Preferences(context)

        if (prefs.dontShowRecommendedMediaSyncFullStorage) {
            return
        }

        val isPremium = Info.isPremiumAccount(prefs.premiumUntil)

        val customNotification = CustomNotification(context, NOTIFICATION_LOCAL_ID, NotificationChannelId.Local)
        val notificationTitle = context.getString(R.string.dialog_storageCheck_title)
        val contentMessage = Message(notificationTitle, message)
        // The premium flag goes in the argument slot where the general offer passes forceShow.
        customNotification.showCustomBigContentView(
            contentMessage,
            bottomText,
            Receivers.NOTIFICATION_SHOW_OFFER_STORAGE,
            isPremium
        )
        // Wrapping in Date and reading time returns the same milliseconds. This write restarts the
        // weekly wait checked by showMediaSyncOfferNotification.
        prefs.recommendedMediaSyncLastCheck = Date(System.currentTimeMillis()).time
    }

    fun showNoPermissionNotification(context: Context, pimTypes: List<PimType>) {
        var itemsMessage = ""
        val prefsList = pimTypes
        for ((index, item) in prefsList.withIndex()) {
            var itemName = (when (item) {
                PimType.contact -> context.getString(R.string.deleteWarning_contacts)
                PimType.sms -> context.getString(R.string.deleteWarning_item_sms)
                PimType.phonecall -> context.getString(R.string.wizard_thankYou_calls)
                PimType.photo -> context.getString(R.string.mediaSync_photos_label)
                PimType.video -> context.getString(R.string.mediaSync_videos_label)
            })
            // Every name except the last gets ", " appended. So contact and sms give the contacts
            // string, a comma and space, then the SMS string, with no trailing separator. An empty
            // list fills the placeholder with an empty string.
            if (index < prefsList.size - 1) {
                itemName += ", "
            }
            itemsMessage += itemName
        }
        val notificationMessageFormat = context.getString(R.string.permissions_denied_message)
        val notificationMessage = String.format(notificationMessageFormat, itemsMessage)

        // The same id is used for the pending intent and the notification, and the title is left
        // empty.
        val pIntent = Tools.getNoPermissionNotificationPendingIntent(context, NOTIFICATION_NO_PERMISSIONS_ID)
        val customNotification = CustomNotification(context, NOTIFICATION_NO_PERMISSIONS_ID, NotificationChannelId.Push)
        customNotification.showWithBigText(
            Message("", notificationMessage),
            pIntent
        )
    }

    /**
     * A received SMS (the app as the default SMS app): sender as title, body as text, a tap opens
     * the main activity. Each message gets its own id, so several stack.
     */
    fun showReceivedSMSNotification(context: Context, sender: String?, body: String?) {
        val notificationId = Tools.getUniqueLikeId()
        val pIntent = PendingIntent.getActivity(context, notificationId, Intent(context, Activities.mainActivity), Tools.setPendingIntentFLag())
        val customNotification = CustomNotification(context, notificationId, NotificationChannelId.Local)
        customNotification.showReceivedSMS(Message(sender, body), pIntent)
    }

    fun showSyncNotPerformedNotification(context: Context, lastSync: Long, elapsedDays: Int) {

        val date = Tools.getFormattedDateFromLong(context, lastSync, false)
        val lang = AppTools.getLocale(context).toString()

        // For the cs_CZ locale, the first placeholder gets the formatted date and the second is
        // empty. For every other locale, they get the elapsed day count and then the date.
        var messageFormat = context.getString(R.string.notification_no_sync_longTime)
        messageFormat = String.format(
            messageFormat,
            if (lang == "cs_CZ") date else elapsedDays.toString(),
            if (lang == "cs_CZ") "" else date
        )

        val customNotification = CustomNotification(context, NOTIFICATION_LOCAL_ID, NotificationChannelId.Local)
        val notificationTitle = context.getString(R.string.sync_status_title)
        val message = Message(notificationTitle, messageFormat)
        val bottomMessage = ""
        customNotification.showCustomBigContentView(
            message,
            bottomMessage,
            Receivers.NOTIFICATION_SHOW_SYNC_NOT_PERFORMED,
            false
        )
    }
}
