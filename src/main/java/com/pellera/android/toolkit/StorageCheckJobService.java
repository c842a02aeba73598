/*
 * When scheduled, offers media sync based on storage state, then re-arms the storage checker
 * unless the user opted out of the full-storage recommendation. All work runs inside onStartJob,
 * so it returns false to report completion.
 */
package com.pellera.android.toolkit;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.ClientChangesChecker;
import com.pellera.android.app.Preferences;

public final class StorageCheckJobService extends JobService {

    public boolean onStartJob(JobParameters params)    {
        MediaTools.INSTANCE.offerMediaSyncDueToStorage(getApplicationContext(), true);
        if (!new Preferences(getApplicationContext()).getDontShowRecommendedMediaSyncFullStorage()) {
            ClientChangesChecker.INSTANCE.setStorageChecker(getApplicationContext());
        }
        return false;
    }

    public boolean onStopJob(JobParameters params) {
        return true;
    }

}
