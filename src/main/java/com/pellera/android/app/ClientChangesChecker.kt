/*
 * Runs a periodic check for local changes while auto-sync is off, and schedules the other reminder
 * jobs: media-sync offers, full-storage checks and missed-backup warnings. Every schedule goes
 * through Jobs with a millisecond delay, and the changes-check job has a matching server wake-up
 * timer in minutes. Premium accounts get 6-hour check intervals and others get 3-hour intervals.
 * runClientChangesCheck gates on shouldStartClientChangesCheck, records the check time,
 * reschedules itself and then computes changes. The media-sync and storage setters share
 * recommendedMediaSyncLastCheck to throttle non-premium accounts to one schedule per 7 days.
 */
package com.pellera.android.app

import android.content.Context
import android.os.Handler
import android.util.Log

import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.Info
import com.pellera.android.toolkit.Jobs
import com.pellera.android.toolkit.Logger
import com.pellera.android.toolkit.Notifications
import com.pellera.android.toolkit.RestApi
import com.pellera.android.toolkit.Tools

object ClientChangesChecker {

  const val ACTION = "CHANGES_DETECTED"
  const val RESULT = "CHANGES_RESULT"

  const val CHANGES_CHECK_TIMER_NAME = "ChangesCheckTimer"
  /**
   * HOUR is 3,600,000 ms and DAY is 86,400,000 ms; every delay handed to Jobs is built from these.
   */
  const val HOUR: Long = 60 * 60 * 1000
  const val DAY = 24 * HOUR

  // check changes within last given period
  suspend fun runClientChangesCheck(ctx: Context) {
    // When the gate fails, only the sync notification is removed; nothing is rescheduled here.
    if(shouldStartClientChangesCheck(ctx)) {
      val prefs = Preferences(ctx)
      val now = System.currentTimeMillis()
      // Stored before changes are computed, so the next gate measures its delay from the start of
      // this run.
      prefs.periodicChangesLastCheck = now

      Log.i(Tools.LOG_TAG, "runClientChangesCheck: last check set (NOW) = "
          + Tools.getFormattedDateFromLong(
        ctx,
        now,
        true
      ))

      val isPremium = Info.isPremiumAccount(prefs.autoSyncPreferences.premiumUntil)
      // Rescheduling restarts the interval from now, using the same premium split as the gate.
      resetChangesCheckerAlarm(ctx, isPremium)
      AppTools.computeClientChangesAndShowDialog(ctx, prefs, true)
    } else {
      Notifications.cancelNotification(ctx, Notifications.NOTIFICATION_SYNC_ID)
    }
  }

  /**
   * Returns false, logging why, when auto-sync is on, no initial sync has happened yet, or
   * SyncService is in the foreground. Otherwise it returns true once the time since the last check
   * reaches the delay.
   */
  private fun shouldStartClientChangesCheck(ctx: Context): Boolean {
    val prefs = Preferences(ctx)
    val autoSyncPrefs = prefs.autoSyncPreferences
    val autoSyncEnabled = autoSyncPrefs.autoSyncEnabled
    if(autoSyncEnabled) {
      Logger.logEvent(ctx,"ClientChangesCheck: shouldStart = false!, auto-sync is enabled!\n")
      return false
    }

    if(!Info.wasAlreadySynced(ctx)) {
      Logger.logEvent(ctx,"ClientChangesCheck: shouldStart = false!, initial slow sync was NOT performed yet!\n")
      return false
    }

    if(Info.isServiceInForeground(ctx, Sync.SyncService::class.java)) {
      Logger.logEvent(ctx,"ClientChangesCheck: shouldStart = false!, SyncService is already running!\n")
      return false
    }

    val now = System.currentTimeMillis()
    val lastCheck = prefs.periodicChangesLastCheck
    // A stored 0 means no check has run yet. delta then equals the current epoch time, which far
    // exceeds either delay, so the first check runs.
    if(lastCheck == 0L)
      Log.i(Tools.LOG_TAG, "ClientChangesCheck: first check")

    // Example: a non-premium account checked 4 hours ago gives a delta of 14,400,000, which is at
    // least 10,800,000, so the check runs; a premium account would need 21,600,000.
    val delta = now - lastCheck
    val premiumAccount = Info.isPremiumAccount(autoSyncPrefs.premiumUntil)
    // delay in milliseconds
    val delay = if (premiumAccount) {
      6 * HOUR
    } else
      3 * HOUR

    Logger.logEvent(ctx,"ClientChangesCheck: "
        + "now = " + Tools.getFormattedDateFromLong(
      ctx,
      now,
      true
    )
        + " / lastCheck = " + Tools.getFormattedDateFromLong(
      ctx,
      lastCheck,
      true
    )
        + " diff = " + (delta / 1000 / 60) + " minutes"
        + " / delay = " + (delay / 1000 / 60) + " minutes")

    return delta >= delay
  }

  fun setChangesCheckWakeUpTimer(api: RestApi, deviceId: RestDeviceId?, isPremium: Boolean) {

    val interval: Long = if (isPremium) {
      6 * HOUR // 6 hours
    } else
      3 * HOUR // 3 hours
    // Converted to minutes for the server: 6 hours gives 360 and 3 hours gives 180.
    api.setWakeUpTimer(
      deviceId,
      CHANGES_CHECK_TIMER_NAME,
      (interval / 1000 / 60).toInt()
    )
  }

  // check changes within last given period - stored on server
  private fun setChangesCheckAlarm(ctx: Context, isPremiumAc: Boolean) {

    val delay: Long = if (isPremiumAc) {
      6 * HOUR
    } else
      3 * HOUR
    // Uses the same 6-hour or 3-hour split as the gate and the server timer, so all three stay
    // aligned.
    Jobs.schedulePeriodicChangesCheckJob(ctx, delay)
  }

  fun resetChangesCheckerAlarm(context: Context, isPremiumAc: Boolean) {
    cancelChangesCheckAlarm(context)
    setChangesCheckAlarm(context, isPremiumAc)
  }

  fun cancelChangesCheckAlarm(context: Context) {
    Jobs.cancelJob(context, Jobs.PERIODIC_CHANGES_CHECK_JOB_ID)
  }

  // check full storage and changes within days - stored on server
  fun setMediaSyncCheckerAlarm(context: Context, isPremiumAc: Boolean) {

    // Premium accounts get a daily check and others a weekly one; the third argument is true only
    // for non-premium accounts.
    val delay: Long = if (isPremiumAc) {
      DAY
    } else
      7 * DAY

    Jobs.scheduleMediaSyncCheckJob(
      context, delay,
      !isPremiumAc
    )
  }

  fun setStorageCheckerAlarm(context: Context) {
    Jobs.scheduleStorageCheckJob(context, DAY)
  }

  fun cancelStorageCheckerAlarm(context: Context) {
    Jobs.cancelJob(context, Jobs.STORAGE_CHECK_JOB_ID)
  }

  fun cancelMediaSyncCheckerAlarm(context: Context) {
    Jobs.cancelJob(context, Jobs.MEDIA_SYNC_CHECK_JOB_ID)
  }

  // ALARM - card for check storage and changes if backup is not performed within days
  private fun setSyncNotPerformedCheckerAlarm(ctx: Context) {

    val prefs = Preferences(ctx)
    val slowSyncDate = prefs.lastSyncDateMls
    val lastAutoSyncDate = prefs.lastAutoSyncDateMls
    // Takes the newer of the slow-sync and auto-sync dates. If both are 0, no backup has happened
    // and nothing is scheduled.
    var lastSyncDate = if (slowSyncDate > lastAutoSyncDate) slowSyncDate else lastAutoSyncDate

    if (lastSyncDate == 0L)
      return

    var options = prefs.notifications
    // Example: notifications = 15 gives 15 days, doubled to 30 days; 60 and 90 both give 60 days.
    // Any other value, including 0, returns without scheduling.
    var delay = options * DAY

    if (options == 7 || options == 15 || options == 30) {
      delay *= 2
    } else if (options == 60) {
      delay = 60 * DAY
    } else if (options == 90) {
      delay = 60 * DAY
    } else {
      return
    }

    if (delay == 0L)
      return

    Jobs.scheduleSyncWasNotPerformedCheckJob(ctx, delay)
  }

  fun cancelSyncNotPerformedCheckerAlarm(context: Context) {
    Jobs.cancelJob(context, Jobs.SYNC_WAS_NOT_PERFORMED_CHECK_JOB_ID)
  }

  // ALARM actions

  fun mediaSyncCheck(context: Context) {
    // Premium users see the offer once per app version code, tracked through setLastAppVersion;
    // non-premium users see it on every run.
    val prefs = Preferences(context)
    val premium = Info.isPremiumAccount(prefs.autoSyncPreferences.premiumUntil)
    if (premium) {
      val lastVersion = prefs.getLastAppVersion()
      val version = AppTools.getVersionInfo(context).code.toString()
      if (version != lastVersion) {
        Notifications.showMediaSyncOfferNotification(context, true)
        prefs.setLastAppVersion(version)
      }
    } else {
      Notifications.showMediaSyncOfferNotification(context, false)
    }

    val shouldShowRecommendedMediaSync = !prefs.dontShowRecommendedMediaSync

    // Only non-premium users who have not opted out are rescheduled from here.
    if (shouldShowRecommendedMediaSync && !premium)
      setMediaSyncChecker(context)
  }

  // after a short delay, set the media sync and storage checker alarms
  fun setMediaSyncOfferChecker(context: Context, prefs: Preferences) {
    // Handler() with no argument binds to the calling thread's looper, so this must be called on a
    // thread that has one, such as the main thread.
    val h = Handler()
    // The opt-out flags are read when the 10-second delay ends, not when this method is called.
    h.postDelayed({
      val shouldShowRecommendedMediaSync = !prefs.dontShowRecommendedMediaSync
      val shouldShowRecommendedMediaSyncFullStorage = !prefs.dontShowRecommendedMediaSyncFullStorage
      if (shouldShowRecommendedMediaSync)
        setMediaSyncChecker(context)
      if (shouldShowRecommendedMediaSyncFullStorage)
        setStorageChecker(context)
    }, 10000L)
  }

  private fun setMediaSyncChecker(ctx: Context) {
    val prefs1 = Preferences(ctx)
    val premium = Info.isPremiumAccount(prefs1.premiumUntil)
    val lastCheck = prefs1.recommendedMediaSyncLastCheck
    val now1 = System.currentTimeMillis()
    // Non-premium accounts return early if the last recommended check was under 7 days ago, while
    // premium accounts always reschedule. Example: a check 3 days ago gives 3·DAY, which is below
    // 7·DAY, so nothing is scheduled.
    if (now1 - lastCheck < 7 * DAY && !premium)
      return

    cancelMediaSyncCheckerAlarm(ctx)

    setMediaSyncCheckerAlarm(ctx, premium)
  }

  fun setStorageChecker(context: Context) {
    val prefs1 = Preferences(context)
    val premium = Info.isPremiumAccount(prefs1.premiumUntil)
    // Reads the same recommendedMediaSyncLastCheck as setMediaSyncChecker, so one timestamp
    // throttles both checkers.
    val lastCheck = prefs1.recommendedMediaSyncLastCheck
    val now1 = System.currentTimeMillis()
    if (now1 - lastCheck < 7 * DAY && !premium)
      return

    cancelStorageCheckerAlarm(context)

    setStorageCheckerAlarm(context)
  }

  // save current time as "syncNotPerformed" and set checker alarm
  fun setSyncNotPerformedChecker(context: Context) {

    // Cancelling first lets the delay from the current notifications preference replace any
    // earlier job. If that preference maps to no delay, the job simply stays cancelled.
    cancelSyncNotPerformedCheckerAlarm(context)
    setSyncNotPerformedCheckerAlarm(context)
  }
}
