/*
 * Runs a sync of contacts, SMS, photos, videos and call logs with the server inside a foreground
 * Android service. startSync puts the sync way and type into an intent and starts SyncService. The
 * service's onStartCommand launches a coroutine that calls performChecksAndStartSync, which checks
 * connectivity and picks a path that normally reaches syncTask. syncTask runs
 * allProviderSyncProcess and hands the result to the SyncProgressReporter. All progress goes
 * through updateProgress, which throttles it using lastProgress and lastUpdateTime, state kept on
 * the object and shared by every run, then refreshes the sync notification and the reporter.
 */
package com.pellera.android.app

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.pellera.android.R.string
import com.pellera.android.api.contacts.ContactsSyncAdapter
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackupTools
import com.pellera.android.toolkit.CustomNotification
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.Info
import com.pellera.android.toolkit.Logger
import com.pellera.android.toolkit.Notifications
import com.pellera.android.toolkit.RestApi
import com.pellera.android.toolkit.Tools

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// (synced items, items to be synced) during a delete-all before a restore
typealias SyncProgressCallback = (Long, Long) -> Unit

/**
 * Stateless helpers, apart from the two throttling fields below. Every entry point takes a
 * Context, and a SyncProgressReporter receives progress and the final result.
 */
object Sync {

    /**
     * Typed intent extras: startSync writes them and SyncService.onStartCommand reads them back,
     * so both sides must use these same keys.
     */
    val syncWayExtra = SerializableIntentExtraKey<SyncWay>("syncWay")
    val typeOfSyncExtra = SerializableIntentExtraKey<TypeOfSync>("typeOfSync")

    const val SYNC_WAY_KEY = "syncWay"
    const val TYPE_OF_SYNC_KEY = "typeOfSync"
    const val ACTION_SYNC = "SYNC"
    /**
     * Milliseconds. updateProgress passes an update once more than this has gone by since the last
     * one shown, even if the percentage has not moved.
     */
    const val maxNotificationInterval = 1000

    /**
     * lastProgress and lastUpdateTime live on the object, so they carry over between runs and
     * between callers. With lastUpdateTime at 0, the first call always passes the time test.
     */
    private var lastProgress = 0.0
    private var lastUpdateTime: Long = 0

    /**
     * Checks the stored device id and accounts, then runs a SyncProcess whose progress is routed
     * into updateProgress. It throws UnauthorizedException when there is no device id, and
     * NoAccountToSyncException when the account list is null or empty or there is no default
     * account. syncTask catches both and records them as result.error.
     */
    private suspend fun allProviderSyncProcess(
        context: Context,
        modifications: List<Any>?,
        syncWay: SyncWay,
        typeOfSync: TypeOfSync,
        reporter: SyncProgressReporter
    ): RestSyncResultAdvanced {

        val preferences = Preferences(context)
        val deviceInfo = preferences.deviceId
        val restApi = AppTools.createRestApi(context)

        // The check is deviceInfo?.id, so a stored deviceId object with a null id is also
        // rejected.
        if (deviceInfo?.id == null) {

            throw UnauthorizedException()

        }

        val accounts = AccountsTools.getAccountList(preferences.accountListString)
        val defaultAccount = preferences.defaultAccountInfoWithMeta

        // defaultAccount is only checked for presence here. It is not passed to the sync process.
        if (accounts == null || accounts.isEmpty() || defaultAccount == null) {

            throw NoAccountToSyncException()

        }

        try {
            // Declared locally so publishProgress can capture typeOfSync and reporter from this
            // call without storing them anywhere else.
            class SyncProcessReal(
                context: Context,
                restApi: RestApi,
                accounts: ArrayList<AccountInfoWithMeta>,
                modifications: List<Any>?,
                deviceId: RestDeviceId,
                syncWay: SyncWay,
                typeOfSync: TypeOfSync
            ) : SyncProcess(
                context,
                restApi,
                accounts,
                modifications,
                deviceId,
                syncWay,
                typeOfSync
            ) {

                /**
                 * type is a string resource id that takes one format argument. The label for
                 * pimType fills it, for example the contacts label placed into a "syncing %s"
                 * style string. The when covers every PimType, so it yields a label as an
                 * expression.
                 */
                override fun publishProgress(
                    type: Int,
                    pimType: PimType,
                    progressValue: Double
                ) {
                    when (pimType) {
                        PimType.contact -> {
                            context.getString(string.sync_contacts_label)
                        }

                        PimType.sms -> {
                            context.getString(string.sync_sms_label)
                        }

                        PimType.photo -> {
                            context.getString(string.sync_photos_label)
                        }

                        PimType.video -> {
                            context.getString(string.sync_videos_label)
                        }

                        PimType.phonecall -> {
                            context.getString(string.sync_calls_label)
                        }

                    }.also { modelLabel ->
                        context.getString(type, modelLabel).also { message ->
                            updateProgress(
                                context,
                                SyncProgress(message, progressValue),
                                typeOfSync,
                                reporter
                            )
                        }
                    }
                }
            }
            val syncProcess = SyncProcessReal(
                context,
                restApi,
                accounts,
                modifications,
                deviceInfo,
                syncWay,
                typeOfSync
            )
            // The finally block closes restApi whether run returns or throws.
            return syncProcess.run()
        } finally {
            restApi.close()
        }
    }

    /**
     * Saves a contacts backup and reports its progress under the restoreBackup_saving message. It
     * returns true only if createAndSaveContactBackup completes without throwing.
     */
    private fun creatingLocalBackupTask(
        context: Context,
        typeOfSync: TypeOfSync,
        reporter: SyncProgressReporter
    ): Boolean {
        context.getString(string.restoreBackup_saving).also { message ->
            updateProgress(
                context,
                SyncProgress(message, 0.0),
                typeOfSync,
                reporter
            )
        }

        // Progress is the ratio of items saved to the total. For example, 250 of 1000 gives 0.25,
        // which shows as 25%. A total of 0 gives NaN for 0/0, and showRunningSyncNotification
        // shows NaN as 0%.
        val fileSaveProgress: SyncProgressCallback = { progress: Long, maxProgress: Long ->
            context.getString(string.restoreBackup_saving).also { message ->
                updateProgress(
                    context,
                    SyncProgress(
                        message,
                        (progress.toDouble() / maxProgress)
                    ),
                    typeOfSync,
                    reporter
                )
            }
            0
        }

        // A failed backup is logged and returns false, and the caller then keeps the device
        // contacts.
        var result = true
        try {
            BackupTools.createAndSaveContactBackup(context, fileSaveProgress)
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }
        Logger.logEvent(context, "creatingLocalBackupTask finished!" + " [$result]")
        return result
    }

    /**
     * Deletes contacts from the filtered device accounts, then the stored version info, and
     * reports progress under sync_deleting_contacts. Any exception is reported and then swallowed,
     * so the caller continues to syncTask either way.
     */
    private fun deleteAllOnDeviceTask(
        context: Context,
        typeOfSync: TypeOfSync,
        reporter: SyncProgressReporter
    ) {
        val repository = Preferences(context)

        // The first update still uses the backup-saving message. The deleting message follows once
        // the accounts are known.
        context.getString(string.restoreBackup_saving).also { message ->
            updateProgress(
                context,
                SyncProgress(message, 0.0),
                typeOfSync,
                reporter
            )
        }
        // Same ratio scheme as the backup callback: synced items divided by items to be synced.
        val progress: SyncProgressCallback = { syncedItems, itemsToBeSynced ->
            context.getString(string.sync_deleting_contacts).also { message ->
                updateProgress(
                    context,
                    SyncProgress(
                        message,
                        (syncedItems.toDouble() / itemsToBeSynced)
                    ),
                    typeOfSync,
                    reporter
                )
            }
            0
        }
        try {
            val accounts =
                AccountsTools.filterAccounts(
                    AccountsTools.getAccountList(repository.accountListString)
                )
            // When filterAccounts yields null, nothing is deleted and no deleting progress is
            // reported.
            if (accounts != null) {
                val emptyProgress = SyncProgress(
                    context.getString(string.sync_deleting_contacts),
                    0.0
                )

                updateProgress(context, emptyProgress, typeOfSync, reporter)
                val contactSyncAdapter = ContactsSyncAdapter(context)

                contactSyncAdapter.deleteAll(accounts, progress)
                // Version info is deleted only after deleteAll returns. If deleteAll throws, the
                // catch is reached first and deleteVersionsInfo is skipped.
                contactSyncAdapter.deleteVersionsInfo()

            }
        } catch (e: Exception) {
            AppTools.reportException(
                e, repository.userId.credentials.username,
                arrayOf(Pair("ticket", "deleteAllOnDeviceTask"))
            )
        }
        Logger.logEvent(context, "deleteAllOnDeviceTask finished!")
    }

    /**
     * For an auto sync, shows a "counting items" notification with no progress value. It then
     * collects local modifications and asks whether the server has changes. A sync runs only if
     * either side has something. On an exception the notification is cancelled and the error
     * reported, and the reporter receives no result.
     */
    private suspend fun getAutoSyncChanges(
        context: Context,
        typeOfSync: TypeOfSync,
        syncWay: SyncWay,
        reporter: SyncProgressReporter
    ) {
        val preferences = Preferences(context)
        val notification =
            CustomNotification(context, Notifications.NOTIFICATION_SYNC_ID, NotificationChannelId.Sync)

        context.getString(string.autoSyncPrefs_short).also { autoSync ->
            context.getString(
                string.mediaSync_counting_items,
                ""
            ).also { countingItems ->
                val syncMessage = Message(autoSync, countingItems)
                notification.showWithProgress(syncMessage, null)
            }
        }
        val typeOfSyncStr = typeOfSync.toString().uppercase(Locale.getDefault())
        try {
            Logger.logEvent(
                context,
                "getAutoSyncChanges: SyncService $typeOfSyncStr SYNC!"
            )
            val modifications = AppTools.getModificationsFromClient(context, preferences, true)
            val serverChangesExist = AppTools.getChangesFromServer(context, preferences)

            // Both conditions must hold to skip the sync. Local modifications alone, or server
            // changes alone, are enough to run syncTask.
            if (modifications.isEmpty() && serverChangesExist.not()) {
                notification.cancel(Notifications.NOTIFICATION_SYNC_ID)
            } else {
                syncTask(context, modifications, typeOfSync, syncWay, reporter)
            }
        } catch (ex: Exception) {
            notification.cancel(Notifications.NOTIFICATION_SYNC_ID)
            Logger.logEvent(
                context,
                "getAutoSyncChanges: SyncService $typeOfSyncStr SYNC!" + " EXCEPTION = $ex"
            )
            AppTools.reportException(
                ex, preferences.userId.credentials.username,
                arrayOf(Pair("ticket", "getAutoSyncChanges"))
            )
        }
    }

    /**
     * For a two-way manual sync after an earlier sync. It shows a "checking device" notification
     * and passes the local modifications straight to syncTask, without asking the server for
     * changes first.
     */
    private suspend fun getFastSyncChanges(
        context: Context,
        typeOfSync: TypeOfSync,
        syncWay: SyncWay,
        reporter: SyncProgressReporter
    ) {
        val preferences = Preferences(context)
        val notification =
            CustomNotification(context, Notifications.NOTIFICATION_SYNC_ID, NotificationChannelId.Sync)

        context.getString(string.sync_status_title).also { syncStatusTitle ->
            context.getString(string.checking_device).also { message ->
                val syncMessage = Message(syncStatusTitle, message)
                notification.showWithProgress(syncMessage, null)
            }
        }
        val typeOfSyncStr = typeOfSync.toString().uppercase(Locale.getDefault())
        try {
            Logger.logEvent(
                context,
                "getFastSyncChanges: SyncService $typeOfSyncStr [FAST] SYNC!"
            )

            val changes = AppTools.getModificationsFromClient(context, preferences, true)
            syncTask(context, changes, typeOfSync, syncWay, reporter)
        } catch (ex: Exception) {
            notification.cancel(Notifications.NOTIFICATION_SYNC_ID)
            Logger.logEvent(
                context,
                "getFastSyncChanges: SyncService $typeOfSyncStr [FAST] SYNC!" + " EXCEPTION = $ex"
            )
            AppTools.reportException(
                ex,
                preferences.userId.credentials.username,
                arrayOf(Pair("ticket", "getFastSyncChanges"))
            )
        }
    }

    /**
     * Builds the result text. An error gives the failed status. With no error, the text is the
     * success status when changesCount is above 0, and the no-changes message when it is 0 or
     * below.
     */
    private fun setMessage(context: Context, changesCount: Int, cause: Throwable?): String {
        return if (cause == null) {
            if (changesCount > 0) {
                context.getString(string.sync_status_title) + " " +
                    context.getString(string.sync_success_status)
            } else {
                context.getString(string.sync_success_message_noChanges)
            }
        } else {
            context.getString(string.sync_status_title) + " " +
                context.getString(string.sync_failed_status)
        }
    }

    /**
     * Only auto syncs get the auto-sync title. Every other type, including the manual fallback
     * from updateProgress, gets the generic sync title.
     */
    private fun setTitle(context: Context, typeOfSync: TypeOfSync): String {
        val sync = context.getString(string.sync_title)
        val autoSync = context.getString(string.autoSyncPrefs_short)
        return when (typeOfSync) {
            TypeOfSync.auto -> autoSync
            else -> sync
        }
    }

    /**
     * Updates the sync notification with a percentage. For example, a percentage of 0.4567 becomes
     * 45.67, which rounds to 46 and reads "message: 46%".
     */
    private fun showRunningSyncNotification(
        context: Context,
        progress: SyncProgress,
        typeOfSync: TypeOfSync
    ) {
        // roundToInt throws on NaN, so a NaN ratio, such as 0/0 from an empty progress callback,
        // is shown as 0.
        val syncProgressValue = if (progress.percentage.isNaN()) {
            0.0
        } else {
            progress.percentage
        }
        val progressValue = syncProgressValue * 100
        val message = "%s: %s%%".format(progress.message, progressValue.roundToInt())
        // This is the same id the service passes to startForeground, so progress updates replace
        // the foreground notification, and cancelling it elsewhere removes it.
        val notificationId = Notifications.NOTIFICATION_SYNC_ID

        CustomNotification(
            context = context,
            notificationId = notificationId,
            channelId = NotificationChannelId.Sync
        ).showWithProgress(
            message = Message(
                setTitle(context, typeOfSync),
                message
            ),
            progress = progressValue.roundToInt()
        )
    }

    /**
     * Runs one full sync and always ends by calling reporter.onResult. Errors are not thrown out
     * of this method; any Exception or Error from the sync is reported and stored in result.error.
     * The result starts with only syncWay and typeOfSync set, and the summaries and syncInfo are
     * copied in only when the sync succeeds.
     */
    private suspend fun syncTask(
        context: Context,
        modifications: List<Any>?,
        typeOfSync: TypeOfSync,
        syncWay: SyncWay,
        reporter: SyncProgressReporter
    ) {
        val preferences = Preferences(context)
        val notification =
            CustomNotification(context, Notifications.NOTIFICATION_SYNC_ID, NotificationChannelId.Sync)
        // Clears the previous result notification (NOTIFICATION_LOCAL_ID) before a new run starts.
        notification.cancel(Notifications.NOTIFICATION_LOCAL_ID)
        context.getString(string.sync_authenticating).also { message ->
            updateProgress(context, SyncProgress(message, 0.0), typeOfSync, reporter)
        }
        val result = RestSyncResultAdvanced().apply {
            this.syncWay = syncWay
            this.typeOfSync = typeOfSync
        }

        try {
            // Item counts are saved before the sync starts.
            AppTools.saveLastItemsCounts(context, preferences)
            val syncResult = allProviderSyncProcess(
                context, modifications, syncWay, typeOfSync, reporter
            )

            result.summaryContacts = syncResult.summaryContacts
            result.summarySms = syncResult.summarySms
            result.summaryCallLogs = syncResult.summaryCallLogs
            result.summaryPhotos = syncResult.summaryPhotos
            result.summaryVideos = syncResult.summaryVideos
            result.syncInfo = syncResult.syncInfo
        } catch (ex: Exception) {
            AppTools.reportException(
                ex, preferences.userId.credentials.username,
                arrayOf(Pair("ticket", "syncTask"))
            )
            result.error = AppTools.handleException(context, ex)
        } catch (er: Error) {
            AppTools.reportException(
                er, preferences.userId.credentials.username,
                arrayOf(Pair("ticket", "syncTask"))
            )
            result.error = AppTools.handleException(context, er)
        }

        ClientChangesChecker.setSyncNotPerformedChecker(context)

        val todayMillis = System.currentTimeMillis()

        // The auto-sync timestamp is recorded for every auto run, failed or not. lastSyncDateMls
        // and the rating counter change only on success.
        if (typeOfSync == TypeOfSync.auto) {
            preferences.lastAutoSyncDateMls = todayMillis
        }
        if (result.error == null) {
            preferences.lastSyncDateMls = todayMillis

            val ratingOccurrences = preferences.appRatingOccurrencesCount + 1
            preferences.appRatingOccurrencesCount = ratingOccurrences
        }
        // The progress notification is removed before onResult, which may post the separate result
        // notification NOTIFICATION_LOCAL_ID.
        notification.cancel(Notifications.NOTIFICATION_SYNC_ID)
        reporter.onResult(result)
    }

    /**
     * Throttles progress. An update is shown and passed to the reporter only if the percentage
     * moved by at least 0.01 since the last one shown, or more than maxNotificationInterval ms
     * have passed. For example, with 0.30 last shown, 0.305 within a second is dropped, but 0.31
     * is shown. A null typeOfSync is shown with the manual title.
     */
    fun updateProgress(
        context: Context,
        progress: SyncProgress,
        typeOfSync: TypeOfSync?,
        reporter: SyncProgressReporter
    ) {
        val currentTime = System.currentTimeMillis()
        val hasSignificantChange = kotlin.math.abs(progress.percentage - lastProgress) >= 0.01f
        val isTimeElapsed = (currentTime - lastUpdateTime) > maxNotificationInterval
        if (hasSignificantChange || isTimeElapsed) {
            showRunningSyncNotification(context, progress, typeOfSync ?: TypeOfSync.manual)
            reporter.onProgress(progress)
            // These are updated only when an update is shown, so a dropped update does not move
            // the baseline.
            lastProgress = progress.percentage
            lastUpdateTime = currentTime
        }
    }

    /**
     * Picks the sync path. Offline, it only logs. An auto sync is skipped when onlyOnWifi is set
     * and Wi-Fi is not connected. A manual sync branches on syncWay. Other TypeOfSync values do
     * nothing.
     */
    suspend fun performChecksAndStartSync(
        context: Context,
        typeOfSync: TypeOfSync,
        syncWay: SyncWay,
        reporter: SyncProgressReporter
    ) {
        val preferences = Preferences(context)

        if (Info.isOnline(context)) {
            when (typeOfSync) {
                TypeOfSync.auto -> {
                    preferences.autoSyncPreferences.onlyOnWifi.also { onlyOnWifi ->
                        if (onlyOnWifi) {
                            if (Info.isWifiConnected(context)) {
                                getAutoSyncChanges(context, typeOfSync, syncWay, reporter)
                            } else {
                                Logger.logEvent(
                                    context,
                                    "SyncService [$typeOfSync-sync] onlyOnWifi & NO WIFI - NO SYNC!"
                                )
                            }
                        } else {
                            getAutoSyncChanges(context, typeOfSync, syncWay, reporter)
                        }
                    }
                }

                TypeOfSync.manual -> {
                    when (syncWay) {
                        SyncWay.fromClient -> {
                            // A null modification list goes to the sync process in place of
                            // precomputed changes.
                            syncTask(context, null, typeOfSync, syncWay, reporter)
                        }

                        // The order matters: the contacts backup is saved first, then the device
                        // contacts are deleted, and only then is the server data synced down.
                        // Without a saved backup the device contacts are not deleted.
                        SyncWay.fromServer -> {
                            // The if has no braces, so only deleteAllOnDeviceTask depends on the
                            // backup result. syncTask on the next line always runs.
                            if (creatingLocalBackupTask(context, typeOfSync, reporter))
                                deleteAllOnDeviceTask(context, typeOfSync, reporter)
                            syncTask(context, null, typeOfSync, syncWay, reporter)
                        }

                        SyncWay.twoWay -> {
                            // Once a device has synced before, the fast path sends only local
                            // modifications. Otherwise a full sync runs.
                            if (Info.wasAlreadySynced(context)) {
                                getFastSyncChanges(context, typeOfSync, syncWay, reporter)
                            } else {
                                syncTask(context, null, typeOfSync, syncWay, reporter)
                            }
                        }

                        else -> {
                            syncTask(context, null, typeOfSync, syncWay, reporter)
                        }
                    }
                }

                else -> {
                }
            }
        } else {
            Logger.logEvent(context, "SyncService [$typeOfSync-sync] NO INTERNET - NO SYNC!")
        }
    }

    /**
     * Posts the result notification and logs the outcome. The condition reads as manual, or auto
     * with changes, or smsSyncRequired, because && binds tighter than ||. So an auto sync with no
     * changes posts nothing unless an SMS sync is required.
     */
    fun showNotificationWithSyncResult(
        context: Context,
        result: RestSyncResultAdvanced,
        typeOfSync: TypeOfSync
    ) {
        val changes =
            Tools.computeChangesFromSummary(result, Changes.all)
        val message = setMessage(context, changes, result.error)

        // A failed auto sync with 0 changes also posts nothing, unless smsSyncRequired is set.
        if (typeOfSync == TypeOfSync.manual || typeOfSync == TypeOfSync.auto && changes > 0 || result.smsSyncRequired) {
            val notificationId = Notifications.NOTIFICATION_LOCAL_ID
            CustomNotification(
                context = context,
                notificationId = notificationId,
                channelId = NotificationChannelId.Local
            ).showWithSyncResults(
                message = Message(
                    context.getString(string.sync_result_title),
                    message
                ),
                result = result,
                automaticNotificationWithProgress = false
            )
        }
        val syncStatus = if (result.error != null) {
            "SYNC FAILED! cause = ${result.error}"
        } else {
            "SYNC FINISHED! Will stopForeground! CHANGES = $changes \n\n"
        }
        val typeOfSyncStr = typeOfSync.toString().uppercase(Locale.ROOT)
        Logger.logEvent(context, "SyncService: $typeOfSyncStr $syncStatus")
    }

    /**
     * Starts SyncService unless it is already in the foreground, in which case the request is only
     * logged. On Android O and later it uses startForegroundService, which needs the service to
     * call startForeground soon after; SyncService.onCreate does that.
     */
    fun startSync(context: Context, syncWay: SyncWay, typeOfSync: TypeOfSync) {
        if (Info.isServiceInForeground(context, SyncService::class.java).not()) {
            Intent(context, SyncService::class.java).apply {
                typeOfSyncExtra.setValue(this, typeOfSync)
                syncWayExtra.setValue(this, syncWay)
            }.also { intent ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                Logger.logEvent(context, "SyncService ($typeOfSync / $syncWay): SERVICE STARTED!")
            }
        } else {
            Logger.logEvent(
                context,
                "SyncService ($typeOfSync / $syncWay): SERVICE WILL NOT START! SyncService ALREADY RUNNING!"
            )
        }
    }

    /**
     * onProgress receives throttled updates. onResult receives exactly one result per syncTask
     * call.
     */
    interface SyncProgressReporter {
        fun onProgress(progress: SyncProgress)
        fun onResult(result: RestSyncResultAdvanced)
    }

    /**
     * syncWay and typeOfSync are set from the intent in onStartCommand. listener, when set,
     * receives progress (with a null result) or the result (with null progress) on the main
     * thread.
     */
    class SyncService : Service(), SyncProgressReporter {
        var syncWay: SyncWay? = null
        var typeOfSync: TypeOfSync? = null
        var listener: ((SyncProgress?, RestSyncResultAdvanced?) -> Unit)? = null
        /**
         * SupervisorJob keeps one failed launch from cancelling the scope. onDestroy cancels the
         * whole scope, which ends any sync still running.
         */
        private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

        override fun onBind(intent: Intent): LocalBinder<SyncService> {
            return LocalBinder(this)
        }

        /**
         * From Android Q the data-sync foreground service type is passed. The NOTIFICATION_SYNC_ID
         * used here is the same id the progress updates reuse.
         */
        private fun startForeground() {
            val foregroundNotification: Notification =
                Notifications.createForegroundNotification(applicationContext)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    Notifications.NOTIFICATION_SYNC_ID,
                    foregroundNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(
                    Notifications.NOTIFICATION_SYNC_ID,
                    foregroundNotification
                )
            }
        }

        /**
         * onCreate runs before onStartCommand, so for a new instance typeOfSync is still null
         * here, and this first "sync started" update gets the manual title.
         */
        override fun onCreate() {
            super.onCreate()
            startForeground()

            getString(string.sync_status_title).also { syncStatusTitle ->
                getString(string.sync_started_status).also { syncStatus ->
                    var message = syncStatusTitle
                    message += " " + syncStatus
                    val progress = SyncProgress(message, 0.0)
                    updateProgress(applicationContext, progress, typeOfSync, this)
                }
            }
            Logger.logEvent(this, "SyncService: onCreate() - startForeground!")
        }

        override fun onDestroy() {
            super.onDestroy()
            serviceScope.cancel()
        }

        /**
         * Posted to the main looper because progress arrives from the Dispatchers.Default
         * coroutine.
         */
        override fun onProgress(progress: SyncProgress) {
            listener?.let {
                Handler(Looper.getMainLooper()).post {
                    it(progress, null)
                }
            }
        }

        /**
         * Passes the result to the listener, stores it as JSON in preferences and posts the result
         * notification. typeOfSync is non-null here because onStartCommand sets it before
         * launching the sync.
         */
        override fun onResult(result: RestSyncResultAdvanced) {
            listener?.let {
                Handler(Looper.getMainLooper()).post {
                    it(null, result)
                }
            }
            GsonTools.createJsonFromSyncResult(result).also {
                Preferences(applicationContext).saveSyncResultJson(it)
            }
            showNotificationWithSyncResult(this, result, typeOfSync!!)
        }

        /**
         * Each start command overwrites syncWay and typeOfSync and launches another coroutine. A
         * manual sync polls every 10 ms until a listener is attached, while an auto sync starts at
         * once. The finally block removes the foreground notification and stops the service even
         * on an exception or cancellation. START_NOT_STICKY keeps the system from restarting the
         * service after its process is killed.
         */
        override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
            syncWay = syncWayExtra.getValue(intent)
            typeOfSync = typeOfSyncExtra.getValue(intent)
            serviceScope.launch {
                try {
                    // A manual sync waits until a UI listener is attached
                    while (typeOfSync == TypeOfSync.manual && listener == null) {
                        delay(10)
                    }
                    performChecksAndStartSync(this@SyncService, typeOfSync!!, syncWay!!, this@SyncService)
                } finally {
                    // stopForeground with a flag exists only from API 24. Below that, only
                    // stopSelf is called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    }
                    stopSelf()
                }
            }
            return START_NOT_STICKY
        }

        /**
         * The system calls this when a time-limited foreground service type reaches its limit, and
         * stopping the service here ends it. The scope is then cancelled in onDestroy.
         */
        override fun onTimeout(startId: Int) {
            super.onTimeout(startId)
            stopSelf()
        }
    }
}
