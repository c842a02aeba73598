/*
 * Schedules and cancels the app's background jobs through JobScheduler, giving each kind a fixed
 * job id and its own job service. Every schedule method fills a JobInfo.Builder and passes it to
 * scheduleJob, which builds and submits it. Submitting an id that is already scheduled replaces
 * the earlier job, so calling a schedule method again reschedules rather than adds. Each schedule
 * method marks its job as persisted across reboots.
 */
package com.pellera.android.toolkit

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build

object Jobs {

    /**
     * These ids must stay distinct, because cancelJob and the schedule methods identify a job only
     * by this number.
     */
    const val AUTO_SYNC_JOB_ID = 1001
    const val SYNC_WAS_NOT_PERFORMED_CHECK_JOB_ID = 1010
    const val PERIODIC_CHANGES_CHECK_JOB_ID = 1011
    const val STORAGE_CHECK_JOB_ID = 1012
    const val MEDIA_SYNC_CHECK_JOB_ID = 1013

    fun cancelJob(context: Context, jobId: Int) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.cancel(jobId)
    }

    fun scheduleAutoSyncJob(context: Context, intervalMs: Long) {
        val serviceName = ComponentName(context, AutoSyncJobService::class.java)
        val builder = JobInfo.Builder(AUTO_SYNC_JOB_ID, serviceName)
        // Of the jobs here, only this one waits for a network, and any network type satisfies it.
        builder.setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the flex window is half the interval. For example, with 3 600 000 ms
            // the job may run in the last 1 800 000 ms of each period. Older versions take only
            // the interval.
            builder.setPeriodic(intervalMs, intervalMs / 2)
        }
        else {
            builder.setPeriodic(intervalMs)
        }

        scheduleJob(context, builder)
    }

    fun scheduleJob(context: Context, builder: JobInfo.Builder) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(builder.build())
    }

    fun scheduleMediaSyncCheckJob(context: Context, timeToCheckMs: Long, periodic: Boolean) {
        val serviceName = ComponentName(context, MediaSyncCheckJobService::class.java)
        val builder = JobInfo.Builder(MEDIA_SYNC_CHECK_JOB_ID, serviceName)

        // When periodic, the job repeats every timeToCheckMs with the same half-interval flex.
        // Otherwise it runs once, no sooner than timeToCheckMs from now.
        if (periodic) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPeriodic(timeToCheckMs, timeToCheckMs / 2)
            }
            else {
                builder.setPeriodic(timeToCheckMs)
            }
        }
        else {
            builder.setMinimumLatency(timeToCheckMs)
        }

        builder.setPersisted(true)
        scheduleJob(context, builder)
    }

    fun schedulePeriodicChangesCheckJob(context: Context, intervalMs: Long) {
        val serviceName = ComponentName(context, PeriodicChangesCheckJobService::class.java)
        val builder = JobInfo.Builder(PERIODIC_CHANGES_CHECK_JOB_ID, serviceName)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPeriodic(intervalMs, intervalMs / 2)
        }
        else {
            builder.setPeriodic(intervalMs)
        }

        builder.setPersisted(true)
        scheduleJob(context, builder)
    }

    fun scheduleStorageCheckJob(context: Context, timeTriggerMs: Long) {
        val serviceName = ComponentName(context, StorageCheckJobService::class.java)
        val builder = JobInfo.Builder(STORAGE_CHECK_JOB_ID, serviceName)
        builder.setMinimumLatency(timeTriggerMs).setPersisted(true)

        scheduleJob(context, builder)
    }

    fun scheduleSyncWasNotPerformedCheckJob(context: Context, timeToCheckMs: Long) {
        val serviceName = ComponentName(context, SyncWasNotPerformedJobService::class.java)

        val builder = JobInfo.Builder(SYNC_WAS_NOT_PERFORMED_CHECK_JOB_ID, serviceName)

        builder.setMinimumLatency(timeToCheckMs).setPersisted(true)

        scheduleJob(context, builder)
    }
}
