/*
 * Handles push messages from Firebase Cloud Messaging and token refreshes. The data map of each
 * message is read into locals and logged. When the message has a title and body but no action, it
 * is saved for a later dialog and shown as a notification. Wake-up actions then choose work by
 * timer name and the auto-sync preference: AutoSyncTimer starts AutoSync when auto-sync is on, and
 * ChangesCheckTimer runs a client-changes check on an IO coroutine when auto-sync is off. The
 * opposite case of each cancels the sync notification, and any exception during handling is
 * logged, not rethrown.
 */
package com.pellera.android.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.Logger
import com.pellera.android.toolkit.Notifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // Each cancel below targets this fixed sync notification id, not an id taken from the
            // message.
            val messageId = Notifications.NOTIFICATION_SYNC_ID
            val title = remoteMessage.data["title"]
            val message = remoteMessage.data["body"]
            // toBoolean() gives false for a missing key and true only for the text "true" in any
            // letter case.
            val showPopup = remoteMessage.data["show_popup"].toBoolean()
            val wakeUpFromTimerName = remoteMessage.data["wake_up_timer_name"]

            val action = remoteMessage.data["action"]
            val userAction = remoteMessage.data["user_action"]
            val userActionRedirectUrl = remoteMessage.data["user_action_redirect_url"]
            val userActionRedirectOpen = remoteMessage.data["user_action_redirect_open"]

            Logger.logEvent(applicationContext, "FCM (PUSH) onMessageReceived: action = $action" +
                    " [title = $title / message = $message]")
            Logger.logEvent(applicationContext, "FCM (PUSH) onMessageReceived: timer [$wakeUpFromTimerName]" +
                    " userAction = $userAction [userActionRedirectUrl = $userActionRedirectUrl]")

            // A message with a title and body but no action is shown as a notification
            if (title != null && message != null && action == null) {
                val fcmMessage = FcmMessage(title, message, showPopup, userAction, userActionRedirectUrl, userActionRedirectOpen)
                AppTools.saveFCMNotificationForDialog(this, fcmMessage)
                // action is always null at this point, because of the enclosing condition.
                Notifications.showFCMNotification(this, action, fcmMessage)
            }

            val autoSyncEnabled = Preferences(applicationContext).autoSyncPreferences.autoSyncEnabled

            when {
                // Timer names must match exactly; any other action or timer name matches no branch
                // and does nothing.
                action == "wake_up" && wakeUpFromTimerName == "AutoSyncTimer" -> {
                    if (autoSyncEnabled) {
                        AutoSync.start(applicationContext)
                    } else {
                        Notifications.cancelNotification(this, messageId)
                    }
                }
                action == "wake_up" && wakeUpFromTimerName == "ChangesCheckTimer" -> {
                    if (!autoSyncEnabled) {
                        // The check runs in a new IO scope not tied to the service, so
                        // onMessageReceived returns without waiting for it.
                        CoroutineScope(Dispatchers.IO).launch {
                            ClientChangesChecker.runClientChangesCheck(applicationContext)
                            Logger.logEvent(applicationContext, "FCM (PUSH) onMessageReceived: auto-sync is DISABLED. " +
                                    "CHECK CLIENT CHANGES and show notification.")
                        }
                    } else {
                        Notifications.cancelNotification(this, messageId)
                    }
                }
            }
        } catch (e: Exception) {
            // A malformed message or a preference failure is only logged, so the service call
            // itself does not throw.
            Logger.logEvent(applicationContext, "FCM onMessageReceived: Exception Occurred! e = $e:${e.message}")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Stores the refreshed registration token in Preferences.
        Preferences(this).saveFirebaseToken(token)
    }
}
