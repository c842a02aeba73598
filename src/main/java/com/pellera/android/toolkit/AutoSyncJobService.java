/*
 * Runs as a scheduled job that asks SyncTools whether auto-sync should start, then either logs and
 * starts AutoSync or logs and cancels the sync notification. In both cases the job is reported
 * finished straight away.
 */
package com.pellera.android.toolkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.pellera.android.app.AutoSync;

public final class AutoSyncJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (SyncTools.INSTANCE.shouldStartAutoSync(getApplicationContext())) {
            Logger.INSTANCE.logEvent(getApplicationContext(), "AutoSyncJobService: shouldStartAutoSync = true, auto-sync will Start!");
            AutoSync.INSTANCE.start(getApplicationContext());
        } else {
            Logger.INSTANCE.logEvent(getApplicationContext(), "AutoSyncJobService: shouldStartAutoSync = false, auto-sync will not run! jobFinished!");
            Notifications.INSTANCE.cancelNotification(getApplicationContext(), Notifications.NOTIFICATION_SYNC_ID);
        }
        // Passing false tells the scheduler not to reschedule this run.
        jobFinished(jobParameters, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
