/*
 * Adapts MainActivity.updateView to a two-argument function type, so sync progress and results can
 * be passed around as a plain callback.
 */
package com.pellera.android.app.activity

import com.pellera.android.app.RestSyncResultAdvanced
import com.pellera.android.app.SyncProgress

/**
 * Progress callback delegating each invocation to [activity].[MainActivity.updateView].
 */
class SyncServiceConnectionCallback(
    private val activity: MainActivity
) : Function2<SyncProgress, RestSyncResultAdvanced?, Unit> {
    override fun invoke(progress: SyncProgress, result: RestSyncResultAdvanced?) {
        activity.updateView(progress, result)
    }
}
