/*
 * Schedules and runs two-way automatic syncs. A local job repeats every AUTO_SYNC_PERIOD, and a
 * server wake-up timer set slightly longer backs it up. After a manual sync,
 * resetAlarmsAndTimersWhenManualSync swaps between this pair and ClientChangesChecker's
 * changes-check pair, depending on whether auto-sync is enabled. start picks the run path by API
 * level. Below 31 it calls Sync directly; otherwise it enqueues AutoSyncWorker as unique expedited
 * work, which reports progress to WorkManager and stores and notifies the final result.
 */
package com.pellera.android.app

import android.content.Context
import android.os.Build

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.pellera.android.R
import com.pellera.android.toolkit.CustomNotification
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.Info
import com.pellera.android.toolkit.Jobs
import com.pellera.android.toolkit.Notifications
import com.pellera.android.toolkit.RestApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AutoSync {

  const val AUTO_SYNC_TIMER_NAME = "AutoSyncTimer"
  // in seconds
  const val AUTO_SYNC_PERIOD = 7200L

  private const val AUTO_SYNC_ID = 1985

  /**
   * Does nothing unless syncType is manual. With auto-sync on, it restarts the auto-sync job and
   * timer and removes the changes-check job and timer. With auto-sync off, it does the reverse,
   * choosing the changes-check interval by premium status.
   */
  fun resetAlarmsAndTimersWhenManualSync(context: Context, prefs: Preferences, syncType: TypeOfSync, api: RestApi) {

    val autoSyncPrefs = prefs.autoSyncPreferences
    val isPremium = Info.isPremiumAccount(prefs.premiumUntil)

    if(syncType == TypeOfSync.manual) {
      if(autoSyncPrefs.autoSyncEnabled) {
        resetAutoSyncAlarm(context)
        setAutoSyncWakeUpTimer(api, prefs.deviceId)
        ClientChangesChecker.cancelChangesCheckAlarm(context)
        api.deleteWakeUpTimer(prefs.deviceId, ClientChangesChecker.CHANGES_CHECK_TIMER_NAME)
      } else {
        cancelAutoSyncAlarm(context)
        api.deleteWakeUpTimer(prefs.deviceId, AUTO_SYNC_TIMER_NAME)
        ClientChangesChecker.resetChangesCheckerAlarm(context, isPremium)
        ClientChangesChecker.setChangesCheckWakeUpTimer(api, prefs.deviceId, isPremium)
      }
    }
  }

  fun resetAutoSyncAlarm(context: Context) {
    // Cancelling before scheduling drops any existing auto-sync job before the new one is added.
    cancelAutoSyncAlarm(context)
    setAutoSyncAlarm(context)
  }

  fun cancelAutoSyncAlarm(context: Context) {
    Jobs.cancelJob(context, Jobs.AUTO_SYNC_JOB_ID)
  }

  private fun setAutoSyncAlarm(ctx: Context) {
    // Jobs takes milliseconds, so 7200 × 1000 gives 7,200,000.
    val interval: Long = AUTO_SYNC_PERIOD * 1000 // two hours

    Jobs.scheduleAutoSyncJob(ctx, interval)
  }

  fun start(context: Context) {
    if (Build.VERSION.SDK_INT < 31)
      Sync.startSync(context, SyncWay.twoWay, TypeOfSync.auto)
    else
      startAutoSyncWorker(context)
  }

  // JobService was started - check if we can startSync the service/sync
  fun startSimpleAutoSync(context: Context) {

    val prefs = Preferences(context)
    val autoSyncPrefs = prefs.autoSyncPreferences

    // double check - just for sure
    if (!autoSyncPrefs.autoSyncEnabled)
      return

    // Skips silently when offline or roaming and schedules nothing itself, so the next attempt
    // comes from the job already scheduled.
    if (!Info.isOnline(context) || Info.isOnRoaming(context))
      return

    Sync.startSync(context, SyncWay.twoWay, TypeOfSync.auto)
  }

  // wake-up timer in minutes, a bit longer than the auto-sync period
  private fun setAutoSyncWakeUpTimer(api: RestApi, deviceId: RestDeviceId?) {
    // 7200 / 60 gives 120 minutes, plus 20 gives 140, so the server timer is set 20 minutes past
    // the local period.
    api.setWakeUpTimer(deviceId, AUTO_SYNC_TIMER_NAME, (AUTO_SYNC_PERIOD / 60).toInt() + 20)
  }

  /**
   * Runs one auto sync under WorkManager and acts as the SyncProgressReporter that Sync calls back
   * during the run.
   */
  class AutoSyncWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams), Sync.SyncProgressReporter {

    override suspend fun doWork(): Result {
      // Returns success whatever the sync reports; outcomes are handled in onResult instead.
      Sync.performChecksAndStartSync(applicationContext, TypeOfSync.auto, SyncWay.twoWay, this)
      return Result.success()
    }

    override fun onProgress(progress: SyncProgress) {
      // onProgress is not suspending but setProgress is, so each update is launched in its own
      // coroutine.
      CoroutineScope(Dispatchers.Default).launch {
        setProgress(workDataOf(
          "progress" to progress.percentage,
          "message" to progress.message))
      }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
      // ClientChangesChecker cancels this notification id when it skips a check.
      val notification = CustomNotification(applicationContext, Notifications.NOTIFICATION_SYNC_ID, NotificationChannelId.Sync)
        .createDefault(Message(applicationContext.getString(R.string.autoSyncPrefs_short),
            applicationContext.getString(R.string.checking_device)))

      return ForegroundInfo(Notifications.NOTIFICATION_SYNC_ID, notification)
    }

    override fun onResult(result: RestSyncResultAdvanced) {
      GsonTools.createJsonFromSyncResult(result).also {
        Preferences(applicationContext).saveSyncResultJson(it)
      }
      Sync.showNotificationWithSyncResult(applicationContext, result, TypeOfSync.auto)
    }
  }

  private fun startAutoSyncWorker(context: Context) {

    // RUN_AS_NON_EXPEDITED_WORK_REQUEST makes WorkManager run this as ordinary work when the
    // expedited quota is used up, rather than dropping it.
    val request = OneTimeWorkRequestBuilder<AutoSyncWorker>()
      .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      .addTag("auto_sync_worker")
      .build()

    // KEEP ignores this request while work under the same unique name is pending or running, so
    // repeated start calls do not stack syncs.
    WorkManager.getInstance(context)
      .enqueueUniqueWork("auto_sync_worker_unique", ExistingWorkPolicy.KEEP, request)
  }
}
