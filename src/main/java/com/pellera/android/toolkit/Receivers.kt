/*
 * Handles background broadcasts from scheduled checks and from taps on the app's notification
 * buttons, keeping the CPU awake while each one runs. The periodic receivers each take a partial
 * wake lock, hand the work to a checker, sync or media helper, and release the lock when that work
 * returns. NotificationActionReceiver routes every button tap to manageNotificationAction, which
 * branches on the intent action string. Each branch starts a sync, opens a screen or stores an
 * opt-out flag, then cancels the notification that was tapped. The storage opt-out flag that the
 * button handler writes is the same one StorageCheckerReceiver reads before it schedules its next
 * check.
 */
package com.pellera.android.toolkit

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.AutoSync
import com.pellera.android.app.ClientChangesChecker
import com.pellera.android.app.Preferences
import com.pellera.android.app.Sync
import com.pellera.android.app.SyncWay
import com.pellera.android.app.TypeOfSync
import com.pellera.android.app.activity.Activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Receivers {

    val NOTIFICATION_ACTION = 32145
    val NOTIFICATION_SHOW_SETTINGS = 33545
    val NOTIFICATION_DO_NOT_SHOW = 214364
    val NOTIFICATION_BUY_PREMIUM = 542865

    //Notification buttons
    val NOTIFICATION_ACTION_SYNC = "NOTIFICATION_ACTION_SYNC"
    val NOTIFICATION_ACTION_CANCEL = "NOTIFICATION_ACTION_CANCEL"
    val NOTIFICATION_ACTION_SETTINGS = "NOTIFICATION_ACTION_SETTINGS"
    val NOTIFICATION_SHOW_OFFER_STORAGE = "NOTIFICATION_ACTION_SHOW_MEDIA_SYNC_OFFER_STORAGE"
    val NOTIFICATION_SHOW_SYNC_NOT_PERFORMED = "NOTIFICATION_SHOW_SYNC_NOT_PERFORMED"
    val NOTIFICATION_SHOW_PERMISSION_SETTINGS = "NOTIFICATION_SHOW_PERMISSION_SETTINGS"
    val NOTIFICATION_ACTION_SHOW_MEDIA_SYNC_OFFER =
        "NOTIFICATION_ACTION_SHOW_MEDIA_SYNC_OFFER"
    val NOTIFICATION_DO_NOT_SHOW_AGAIN = "NOTIFICATION_DO_NOT_SHOW_AGAIN"
    val NOTIFICATION_STORAGE_FULL_DO_NOT_SHOW_AGAIN =
        "NOTIFICATION_STORAGE_FULL_DO_NOT_SHOW_AGAIN"
    val NOTIFICATION_ACTION_BUY_PREMIUM = "NOTIFICATION_BUY_PREMIUM"
    val NOTIFICATION_USER_ACTION = "NOTIFICATION_USER_ACTION"

    //user actions
    val NOTIFICATION_USER_ACTION_SYNCHRONIZE = "synchronize"
    val NOTIFICATION_USER_ACTION_REDIRECT = "redirect"
    val NOTIFICATION_USER_ACTION_REDIRECT_INTERNAL = "internal"
    val NOTIFICATION_USER_ACTION_REDIRECT_EXTERNAL = "external"

    //extras
    val NOTIFICATION_EXTRA_NOTIFICATION_ID = "NOTIFICATION_EXTRA_NOTIFICATION_ID"
    val NOTIFICATION_EXTRA_USER_ACTION = "NOTIFICATION_EXTRA_USER_ACTION"
    val NOTIFICATION_EXTRA_USER_ACTION_REDIRECT_URL =
        "NOTIFICATION_EXTRA_USER_ACTION_REDIRECT_URL"
    val NOTIFICATION_EXTRA_USER_ACTION_REDIRECT_OPEN =
        "NOTIFICATION_EXTRA_USER_ACTION_REDIRECT_OPEN"

    /**
     * Matches the platform's connectivity-change broadcast action string.
     */
    val CONNECTIVITY_CHANGE_INTENT = "android.net.conn.CONNECTIVITY_CHANGE"

    /**
     * Class object for NotificationActionReceiver, which is the form the explicit Intent(Context,
     * Class) constructor takes.
     */
    val notificationActionReceiver: Class<NotificationActionReceiver> =
        NotificationActionReceiver::class.java

    /**
     * Reads the last sync time and the notification setting from Preferences and passes them to
     * Notifications, which decides what to show, all while holding a wake lock.
     */
    class SyncNotPerformedCheckerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val powerManager =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock =
                powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "PelleRa: auto-sync performed check"
                )
            // The timeout is 10 × 60 × 1000 = 600000 ms, so the platform frees the lock after ten
            // minutes at most; release below frees it as soon as the notification call returns.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)
            val preferences = Preferences(context)
            val notification = preferences.notifications
            val lastSyncDate = preferences.lastSyncDateMls
            Notifications.showSyncNotPerformedNotification(context, lastSyncDate, notification)
            wakeLock.release()
        }
    }

    /**
     * Unlike the other receivers, this one runs its work on a coroutine, so onReceive returns
     * before the check has finished.
     */
    class ClientChangesCheckerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pm =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock =
                pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "PelleRa: client changes check"
                )
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)
            // The check runs on a background dispatcher, and onReceive returns without waiting for
            // it to finish; goAsync keeps the broadcast, and the wake lock is held, until it ends.
            val pendingResult = goAsync()
            // The scope is created here and bound to no lifecycle. The finally block releases the
            // wake lock and then finishes the pending result, whether the check succeeds or
            // throws.
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    Log.i(Tools.LOG_TAG, "ClientChangesCheckerReceiver")
                    ClientChangesChecker.runClientChangesCheck(context)
                } finally {
                    wakeLock.release()
                    pendingResult.finish()
                }
            }
        }
    }

    /**
     * Whether auto-sync starts is decided by SyncTools.shouldStartAutoSync on every alarm.
     */
    class AutoSyncAlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pm =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelleRa:AutoSync")
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)

            // The finally block releases the lock even if starting the sync throws; the exception
            // is not caught and still propagates out of onReceive.
            try {
                if (SyncTools.shouldStartAutoSync(context)) {
                    AutoSync.startSimpleAutoSync(context)
                } else {
                    // When auto-sync should not start, notification NOTIFICATION_SYNC_ID is cancelled instead.
                    Notifications.cancelNotification(context, Notifications.NOTIFICATION_SYNC_ID)
                }
            } finally {
                wakeLock.release()
            }
        }
    }

    /**
     * Offers media sync because of storage, then schedules the next storage check unless the user
     * has opted out.
     */
    class StorageCheckerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pm =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelleRa: storage check")
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)
            try {
                MediaTools.offerMediaSyncDueToStorage(context, true)
                // This flag is set by the NOTIFICATION_STORAGE_FULL_DO_NOT_SHOW_AGAIN branch of
                // manageNotificationAction. Once it is set, the checker is not scheduled again and
                // this receiver stops being triggered by that path.
                if (!Preferences(context).dontShowRecommendedMediaSyncFullStorage) {
                    ClientChangesChecker.setStorageChecker(context)
                }
            } finally {
                wakeLock.release()
            }
        }
    }

    /**
     * Holds a wake lock only for the duration of the synchronous media-sync check.
     */
    class MediaSyncCheckerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pm =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelleRa: media-sync check")
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)
            try {
                ClientChangesChecker.mediaSyncCheck(context)
            } finally {
                wakeLock.release()
            }
        }
    }

    /**
     * Every notification button is routed through here. Any Exception from the handler is caught
     * and printed, so one failing branch does not crash the receiver, and the lock is always
     * released.
     */
    class NotificationActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pm =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock =
                pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "PelleRa: client changes check"
                )
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)
            try {
                manageNotificationAction(context, intent)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                wakeLock.release()
            }
        }
    }

    /**
     * Dispatches on intent.action. A null or unknown action falls through to the final return,
     * which leaves the notification in place.
     */
    @SuppressLint("MissingPermission")
    fun manageNotificationAction(context: Context, intent: Intent) {
        // The id is nullable because two branches read it from extras, and intent.extras may be
        // null.
        val notificationId: Int?
        val preferences = Preferences(context)
        val action = intent.action
        // Most branches cancel the fixed id NOTIFICATION_LOCAL_ID. The permission-settings and user-action
        // branches take the id from the intent extras instead.
        if (action == NOTIFICATION_ACTION_SYNC) {
            notificationId = Notifications.NOTIFICATION_LOCAL_ID
            Sync.startSync(context, SyncWay.twoWay, TypeOfSync.manual)
            Notifications.cancelNotification(context, notificationId)
        } else if (action == NOTIFICATION_SHOW_PERMISSION_SETTINGS) {
            val extras = intent.extras
            // Bundle.getInt returns 0 when the key is missing, so this is null only when there are
            // no extras at all.
            notificationId = extras?.getInt(NOTIFICATION_EXTRA_NOTIFICATION_ID)
            val apiVersion = Build.VERSION.SDK_INT
            // On API 30 (R) and above, this opens the screen for the app's auto-revoke permission
            // setting; below that, it opens the general app details screen.
            val answerIntent =
                if (apiVersion >= Build.VERSION_CODES.R) Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS) else Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                )

            answerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The package: URI points either settings screen at this app.
            answerIntent.data = Uri.fromParts("package", context.packageName, null)
            context.applicationContext.startActivity(answerIntent)
            Notifications.cancelNotification(context, notificationId)
            // It is sent only below API 31 because the platform restricts this broadcast from that
            // level. Below 31 it closes the notification shade so the newly opened screen is
            // visible. Every branch that opens UI or stores a flag repeats this check.
            if (apiVersion < 31) {
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } else if (action == NOTIFICATION_ACTION_SETTINGS) {
            notificationId = Notifications.NOTIFICATION_LOCAL_ID
            val startSettingsIntent = Intent(
                context.applicationContext,
                Activities.settingsActivity
            )
            startSettingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Sets the action on the intent so the settings activity receives the same action
            // string the notification carried.
            startSettingsIntent.action = NOTIFICATION_ACTION_SETTINGS
            context.applicationContext.startActivity(startSettingsIntent)
            Notifications.cancelNotification(context, notificationId)
            if (Build.VERSION.SDK_INT < 31) {
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } else if (action == NOTIFICATION_DO_NOT_SHOW_AGAIN) {
            notificationId = Notifications.NOTIFICATION_LOCAL_ID
            // Stores the opt-out for the recommended media-sync notification before removing that
            // notification.
            preferences.setDontShowRecommendedMediaSync(true)
            Notifications.cancelNotification(context, notificationId)
            if (Build.VERSION.SDK_INT < 31) {
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } else if (action == NOTIFICATION_STORAGE_FULL_DO_NOT_SHOW_AGAIN) {
            notificationId = Notifications.NOTIFICATION_LOCAL_ID
            // This is the flag StorageCheckerReceiver checks before it schedules the next storage
            // check.
            preferences.setDontShowRecommendedMediaSyncFullStorage(true)
            Notifications.cancelNotification(context, notificationId)
            if (Build.VERSION.SDK_INT < 31) {
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } else if (action == NOTIFICATION_ACTION_BUY_PREMIUM) {
            notificationId = Notifications.NOTIFICATION_LOCAL_ID
            // The notification is cancelled before the URL is opened.
            Notifications.cancelNotification(context, notificationId)
            AppTools.openShowMoreInfoUrl(context)
            if (Build.VERSION.SDK_INT < 31) {
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } else if (action == NOTIFICATION_USER_ACTION) {
            val extras = intent.extras
            // Both the user action and the notification id come from extras. If the user action is
            // neither redirect nor synchronize, nothing runs and the notification stays.
            val userAction = extras?.getString(NOTIFICATION_EXTRA_USER_ACTION)
            val extras_ = intent.extras
            notificationId = extras_?.getInt(NOTIFICATION_EXTRA_NOTIFICATION_ID)
            if (userAction == NOTIFICATION_USER_ACTION_REDIRECT) {
                val extras__ = intent.extras
                val redirectUrl =
                    extras__?.getString(NOTIFICATION_EXTRA_USER_ACTION_REDIRECT_URL)
                val extras____ = intent.extras
                val openType = extras____?.getString(NOTIFICATION_EXTRA_USER_ACTION_REDIRECT_OPEN)
                // Only the external open type with a non-null URL opens the browser. Any other
                // open type, including internal, opens nothing here, but the notification is still
                // cancelled.
                if (openType == NOTIFICATION_USER_ACTION_REDIRECT_EXTERNAL && redirectUrl != null) {
                    Tools.openBrowserWithUrl(context.applicationContext, redirectUrl)
                }
                Notifications.cancelNotification(context, notificationId)
            } else if (userAction == NOTIFICATION_USER_ACTION_SYNCHRONIZE) {
                // Starts the same manual two-way sync as NOTIFICATION_ACTION_SYNC, but the id to
                // cancel comes from extras instead of NOTIFICATION_LOCAL_ID.
                Sync.startSync(context, SyncWay.twoWay, TypeOfSync.manual)
                Notifications.cancelNotification(context, notificationId)
            }
        } else if (action == MediaTools.NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_ADDED) {
            val startMainActivityIntent = Intent(
                context.applicationContext,
                Activities.mainActivity
            )
            startMainActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Puts the media-folders-added action on the main activity's intent, so the activity
            // can tell it was launched from this notification.
            startMainActivityIntent.action = MediaTools.NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_ADDED

            context.applicationContext.startActivity(startMainActivityIntent)

            notificationId = Notifications.NOTIFICATION_LOCAL_ID
            Notifications.cancelNotification(context, notificationId)
            if (Build.VERSION.SDK_INT < 31) {
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } else if (action == MediaTools.NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_IGNORED) {
            val startMediaSyncActivityIntent = Intent(
                context.applicationContext,
                Activities.mediaSyncFoldersActivity
            )
            startMediaSyncActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startMediaSyncActivityIntent.action =
                MediaTools.NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_IGNORED

            context.applicationContext.startActivity(startMediaSyncActivityIntent)

            notificationId = Notifications.NOTIFICATION_LOCAL_ID
            Notifications.cancelNotification(context, notificationId)

            // Stores null under the new-media-folders key, clearing that saved list after the user
            // has been sent to the folders screen.
            preferences.putFolderList(null, preferences.getNewOccurredMediaFoldersKey())
            if (Build.VERSION.SDK_INT < 31) {
                context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            }
        } else {
            // An unrecognised or null action does nothing and cancels no notification.
            return
        }
    }
}
