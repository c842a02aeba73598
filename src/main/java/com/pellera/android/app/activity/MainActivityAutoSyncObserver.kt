/*
 * Turns WorkManager updates for the unique work named auto_sync_worker into MainActivity UI
 * changes. observeAutoSyncWorker converts the LiveData to a flow, drops repeated lists and passes
 * each list to handleAutoSyncWork. Only the first WorkInfo is read: while it runs, its progress
 * data drive the progress bar and updateView; once it succeeds, a stored sync result is shown or
 * kept in pendingSyncResult, and finished work is pruned.
 */
package com.pellera.android.app.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.asFlow
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pellera.android.R
import com.pellera.android.app.Sync
import com.pellera.android.app.SyncProgress
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.Info
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun MainActivity.observeAutoSyncWorker(wm: WorkManager) {
    wm.getWorkInfosForUniqueWorkLiveData("auto_sync_worker").asFlow().distinctUntilChanged().collectLatest { list -> handleAutoSyncWork(list, wm) }
}

internal fun MainActivity.handleAutoSyncWork(list: List<WorkInfo>, wm: WorkManager) {
    if (list.isNotEmpty()) {
        val wi = list[0]
        val workState = wi.state
        if (workState === WorkInfo.State.RUNNING) {
            val pd = wi.progress
            val progressValue = pd.getDouble("progress", 0.0)
            var msg = pd.getString("message")
            if (msg == null) msg = ""
            val indeterminate: Boolean
            // Zero progress with no message (for example progress 0.0 and a null message) is
            // treated as not reported yet, so the bar spins and a counting text is shown.
            if (progressValue == 0.0 && msg == "") {
                indeterminate = true
                msg = getString(R.string.mediaSync_counting_items, "")
            } else indeterminate = false
            progressBar?.isIndeterminate = indeterminate
            updateView(SyncProgress(msg, progressValue), null)
        } else if (workState === WorkInfo.State.SUCCEEDED) {
            progressBar?.isIndeterminate = false
            // The stored result is only read while the foreground sync service is not running.
            if (!Info.isServiceInForeground(this, Sync.SyncService::class.java)) {
                val jsonString = prefs!!.syncResultJson
                if (jsonString != null) {
                    val result = GsonTools.getSyncResultFromJson(jsonString)
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) updateView(null, result) else pendingSyncResult = result
                } else {
                    getAndSetTilesData()
                    updateView(null, null)
                }
            }
            wm.pruneWork()
        }
    }
}
