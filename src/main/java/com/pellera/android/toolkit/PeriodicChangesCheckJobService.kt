package com.pellera.android.toolkit

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.pellera.android.app.ClientChangesChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [JobService] run by the Android JobScheduler API that performs the client changes check by
 * delegating to [ClientChangesChecker.runClientChangesCheck] in a background coroutine.
 */
class PeriodicChangesCheckJobService : JobService() {

    override fun onStartJob(parameters: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the check runs on a background dispatcher.
        CoroutineScope(Dispatchers.Default).launch {
            Log.i(Tools.LOG_TAG, "PeriodicChangesCheckJobService")
            ClientChangesChecker.runClientChangesCheck(this@PeriodicChangesCheckJobService.applicationContext)
            jobFinished(parameters, false)
        }
        // True tells JobScheduler the work is still running on another thread after this returns;
        // jobFinished above tells it the work is done.
        return true
    }

    /**
     * True asks JobScheduler to reschedule the job when it is stopped early.
     */
    override fun onStopJob(parameters: JobParameters) = true

}
