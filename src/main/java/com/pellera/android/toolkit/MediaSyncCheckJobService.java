/*
 * Runs the media sync check synchronously when the job starts and returns false, telling the
 * scheduler no work is still pending; onStopJob returning true asks for rescheduling.
 */
package com.pellera.android.toolkit;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.pellera.android.app.ClientChangesChecker;

public final class MediaSyncCheckJobService extends JobService {

    public boolean onStartJob(JobParameters params)    {
        ClientChangesChecker.INSTANCE.mediaSyncCheck(getApplicationContext());
        return false;
    }

    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
