/*
 * When the scheduled job runs, it reads the reminder period in days and the last sync time, then
 * shows a "sync not performed" notification once the time since that sync reaches a threshold
 * chosen by the period. A period of 0 or a missing last sync time skips the check. The work
 * finishes inside onStartJob, so the method reports that nothing is left running.
 */
package com.pellera.android.toolkit;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.pellera.android.app.Preferences;

// Shows a notification that user's data is not synced when the last sync is older than the chosen period
public final class SyncWasNotPerformedJobService extends JobService {

    // just check if data was synced in specified period of time
    @Override
    public boolean onStartJob(JobParameters params) {

        Context context = getApplicationContext();
        Preferences prefs = new Preferences(context);
        int notifications = prefs.getNotifications();

        // A period of 0 turns reminders off.
        if (notifications != 0) {
            // Days to milliseconds, e.g. 7 gives 604,800,000.
            Long period = (long) notifications * 24L * 60L * 60L * 1000L;
            Long lastSyncMls = prefs.getLastSyncDateMls();

            // A stored 0 means no sync has been recorded, so there is nothing to measure from.
            if (lastSyncMls != 0L) {
                Long currentTimeMls = System.currentTimeMillis();
                Long timeFromLastSync = currentTimeMls - lastSyncMls;
                Long periodCheckValue = 0L;
                // Periods of 7, 15 and 30 days double the threshold (7 gives 14 days), 60 and 90
                // both use 60 days, and any other value leaves 0, so any elapsed time triggers the
                // notification.
                switch (notifications) {
                    case 7:
                    case 15:
                    case 30:
                        periodCheckValue = period * 2L;
                        break;
                    case 60:
                        periodCheckValue = period;
                        break;
                    case 90:
                        periodCheckValue = 60L * 24L * 60L * 60L * 1000L;
                        break;
                    default:
                        periodCheckValue = 0L;
                        break;
                }
                if (timeFromLastSync >= periodCheckValue)
                    Notifications.INSTANCE.showSyncNotPerformedNotification(getApplicationContext(), lastSyncMls, notifications);
            }
        }
        // False tells the system the job is already complete.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the system to reschedule the job if it is stopped early.
        return true;
    }
}
