/*
 * Runs one synchronisation session: contacts first, then SMS and call log when enabled, then media
 * files for each enabled media type. run acquires power and Wi-Fi locks, gets a ticket, and sends
 * client changes type by type. Exactly one of those sends carries the final-request flag. It then
 * pulls and applies server contact changes, posts their luids, and recomputes and saves version
 * mappings. Next it uploads media in 2097152-byte chunks and deletes or restores server files, and
 * finally builds per-type summaries. The helpers share the mutable fields currentProgress,
 * progressPart, currentModificationNumber, syncInfo, accounts and anchor, which run must set
 * before any helper uses them.
 */
package com.pellera.android.app

import com.pellera.android.AppResources
import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.pellera.android.api.calls.CallLogSyncAdapter
import com.pellera.android.api.calls.CallLogTools
import com.pellera.android.api.contacts.ContactsSyncAdapter
import com.pellera.android.api.media.MD5
import com.pellera.android.api.media.MediaSyncAdapter
import com.pellera.android.api.media.MediaTools
import com.pellera.android.api.sms.SmsSyncAdapter
import com.pellera.android.api.sms.SmsTools
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.Info
import com.pellera.android.toolkit.Logger
import com.pellera.android.toolkit.RestApi
import com.pellera.android.toolkit.Tools
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * Each instance keeps counters and adapter result and refusal lists that run adds to without
 * clearing. A subclass supplies publishProgress, which every phase calls with a string resource
 * id, a PimType and a fraction.
 */
abstract class SyncProcess(val context:Context, var api: RestApi,
                           val allAccounts:ArrayList<AccountInfoWithMeta>,
                           val changes:List<Any?>?, val deviceId: RestDeviceId, val syncWay: SyncWay, val typeOfSync: TypeOfSync){
    /**
     * Progress values are fractions of the current phase, mostly from 0 to 1. Authentication
     * reports 0.01, then 0.02 once the ticket has arrived, and contact sending starts counting
     * from PROGRESS_START.
     */
    private val PROGRESS_AUTHENTICATING = 0.01
    private val PROGRESS_START = 0.03

    /**
     * Set in run to the formatted current time right after the ticket is obtained. It is then
     * passed as the ticket argument of every send helper and saved with each media and version
     * mapping.
     */
    var anchor = ""
    /**
     * Grows by one for each outgoing contact, SMS or call modification and is never reset, so
     * numbering runs on across types. For example, 30 contacts followed by 5 SMS gives the SMS the
     * numbers 31 to 35.
     */
    private var currentModificationNumber: Int = 0
    /**
     * Progress added per loaded or sent item. Each phase recomputes it from its own item count
     * before its loop starts.
     */
    private var progressPart = 0.0

    /**
     * Filled by AccountsTools.filterAccounts at the start of run. The contact slow-sync helpers
     * dereference it with !!, so they may only run afterwards.
     */
    private var accounts: Array<AccountInfoWithMeta> ?= null
    /**
     * Ticket returned by getSyncTicket. Every sendSyncData call uses syncInfo!!.ticket, so no send
     * helper may run before run has set this field.
     */
    private var syncInfo: RestSyncInfo?=null
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Starts with contacts only. run appends sms and phonecall before requesting the ticket, so
     * the server learns which types this session carries.
     */
    private var pimTypeTags: Array<PimType> = arrayOf(PimType.contact)
    private var currentProgress: Double = PROGRESS_START

    private var modificationsFromServer: List<ModificationResult>? = null

    private val contactsAdapter = ContactsSyncAdapter(context)
    private val smsAdapter = SmsSyncAdapter(context)
    private val mediaAdapter = MediaSyncAdapter(context)
    private val callLogSyncAdapter = CallLogSyncAdapter(context)

    val prefs = Preferences(context)
    /**
     * Read once at construction, so toggling the preference during a session has no effect until
     * the next instance.
     */
    private val smsSyncEnabled = prefs.smsSyncEnabled
    /**
     * Mutable because run forces it to false for SyncWay.fromServer before the ticket is
     * requested. That also removes phonecall from pimTypeTags.
     */
    private var callLogSyncEnabled = prefs.callLogSyncEnabled && prefs.featureCallLogBackupEnabled

    /**
     * Empty when no media type is enabled. In that case run skips the whole media phase.
     */
    private var mediaTypesToSync: List<MediaType> = MediaTools.getEnabledMediaTypes(prefs)

    /**
     * Decides whether one media file may be uploaded now and returns null after recording the
     * refusal reason. The checks run in order: online, then the adapter's space flag (cleared by a
     * 507 response), then the quota, then the per-network limit. Quota example: quota 1000, server
     * usage 900, 50 already sent this session and 60 left to send gives 1000 - 900 - 50 - 60 =
     * -10, so the file is refused for quota.
     */
    private fun checkAndSend(modification: MediaFileModification): ModificationResult? {
        return when {
            !Info.isOnline(context) -> {
                mediaAdapter.addRefusedDueToConnection(modification)
                null
            }
            !mediaAdapter.spaceIsAvailable -> {
                mediaAdapter.addRefusedDueToQuotaLimit(modification)
                null
            }
            else -> {
                // The saved chunk is read before manageFileChunk runs. It is passed to the upload
                // only if manageFileChunk kept it, and the upload then resumes from it.
                val savedMediaFileChunk = mediaAdapter.getMediaFileChunk(modification.mediaType, modification.file!!.id!!)
                val newModification = manageFileChunk(modification, savedMediaFileChunk, modification.mediaType)
                val mediaFileChunk = if (newModification === modification) null else savedMediaFileChunk
                val isConnectedToWifi = Info.isWifiConnected(context)
                val isOnRoaming = Info.isOnRoaming(context)
                val mediaSyncOnRoaming = prefs.mediaSyncOnRoaming
                val currentUsedSpace = if (isConnectedToWifi) mediaAdapter.currentWifiUsedSpace else mediaAdapter.currentDataUsedSpace
                // Bytes still to send, after subtracting the offset of the kept chunk. For a
                // 5,000,000-byte file with a saved offset of 2097152, this gives 2,902,848.
                val fileLength = modification.file!!.size - (mediaFileChunk?.offset?.toInt() ?: 0)
                val quotaLimitIsExceeded = mediaAdapter.quotaBytes - mediaAdapter.totalServerUsageBytes - currentUsedSpace - fileLength < 0
                // When the limit preference equals this fixed string, the limit is set to 1, so
                // the later > 0 test always passes. Otherwise it is the configured limit minus the
                // bytes used this session and minus the whole file size.
                val mediaSyncWifiLimitNoLimit = prefs.mediaSyncWifiLimit == "1010"
                val currentWifiLimit = if (mediaSyncWifiLimitNoLimit) 1L else mediaAdapter.wifiLimit - mediaAdapter.currentWifiUsedSpace - modification.file!!.size
                val mediaSyncDataLimitNoLimit = prefs.mediaSyncDataLimit == "1010"
                val currentDataLimit = if (mediaSyncDataLimitNoLimit) 1L else mediaAdapter.dataLimit - mediaAdapter.currentDataUsedSpace - modification.file!!.size
                // The three flags cover Wi-Fi, mobile data without roaming, and mobile data while
                // roaming. The roaming case also needs the mediaSyncOnRoaming preference.
                val writeToWifiIsPossible = isConnectedToWifi && (currentWifiLimit > 0)
                val writeToDataIsPossible = !isConnectedToWifi && (currentDataLimit > 0) && !isOnRoaming
                val writeToDataOnRoamingIsPossible = !isConnectedToWifi && (currentDataLimit > 0) && isOnRoaming && mediaSyncOnRoaming

                when {
                    quotaLimitIsExceeded -> {
                        mediaAdapter.addRefusedDueToQuotaLimit(modification)
                        null
                    }
                    // Passes timerForRetry = true, so any condition that blocks a chunk records a
                    // refusal and aborts the file rather than skipping it silently.
                    writeToWifiIsPossible || writeToDataIsPossible || writeToDataOnRoamingIsPossible -> sendFileModificationByChunks(newModification, mediaFileChunk, true)
                    else -> {
                        // The refusal reason follows the current network: Wi-Fi gives the Wi-Fi
                        // limit, mobile data without roaming gives the data limit, and otherwise
                        // the roaming limit is recorded.
                        when {
                            isConnectedToWifi -> mediaAdapter.addRefusedDueToWifiLimit(modification)
                            !isOnRoaming -> mediaAdapter.addRefusedDueToDataLimit(modification)
                            else -> mediaAdapter.addRefusedDueToRoamingLimit(modification)
                        }
                        null
                    }
                }
            }
        }
    }

    /**
     * Deletions go to the server-delete path, which always returns a result. Other types may yield
     * null when the file is skipped or refused.
     */
    private fun checkAndSendMediaModification(modification: MediaFileModification): ModificationResult? =
            if (modification.type == ModificationType.deleted) sendDeletedMediaModification(modification)
            else sendMediaOrSkipIfExist(modification)


    /**
     * Only uploads are reported for calls. Deleted entries are dropped from the server side and
     * the client side is always an empty summary.
     */
    private fun constructCallLogSummary(result: List<ModificationResult>): SyncSummary {
        val cleanCalls = result.filter({ modificationResult ->
            (modificationResult.type != ModificationType.deleted)
        })
        val clientSummary = Tools.createSummary(emptyList())
        val serverSummary = Tools.createSummary(cleanCalls.toList())
        return SyncSummary(clientSummary, serverSummary)
    }

    /**
     * Server results are used as they are. Client results are converted with toModificationResult
     * so that both sides share one summary builder.
     */
    private fun constructContactSummary(serverResult: List<ModificationResult>, clientResult: List<ContactModificationResult>): SyncSummary =
            SyncSummary(Tools.createSummary(serverResult), Tools.createSummary(clientResult.map { it -> it.toModificationResult() }.toList()))

    /**
     * Reads the lists and refusal sets that processMediaSync and the upload and restore helpers
     * filled; any type other than photo reads the video lists. The client field comes from
     * server-to-device results and the server field from uploads. The client refusal counts filter
     * on SyncWay.fromServer (downloads), while the server counts filter on SyncWay.fromClient
     * (uploads).
     */
    private fun constructMediaFileSummary(adapter: MediaSyncAdapter, mediaType: MediaType): MediaFileSyncSummary {
        val summary = MediaFileSyncSummary()

        val serverModifications = when (mediaType) {
            MediaType.photo -> adapter.serverPhotosModifications
            else -> adapter.serverVideosModifications
        }

        val clientModifications = when (mediaType) {
            MediaType.photo -> adapter.clientPhotosModifications
            else -> adapter.clientVideosModifications
        }

        summary.client = Tools.createSummary(serverModifications)
        summary.server = Tools.createSummary(clientModifications)
        summary.totalBytes = adapter.getTotalMediaFilesSize(mediaType)

        summary.quotaLimitRefused = adapter.getRefusedMediaCount(adapter.refusedDueToQuotaLimit, mediaType, SyncWay.fromClient)

        summary.clientErrorRefused = adapter.getRefusedMediaCount(adapter.refusedDueToError, mediaType, SyncWay.fromServer)
        summary.clientConnectionRefused = adapter.getRefusedMediaCount(adapter.refusedDueToConnection, mediaType, SyncWay.fromServer)
        summary.clientWifiLimitRefused = adapter.getRefusedMediaCount(adapter.refusedDueToWifiLimit, mediaType, SyncWay.fromServer)
        summary.clientDataLimitRefused = adapter.getRefusedMediaCount(adapter.refusedDueToDataLimit, mediaType, SyncWay.fromServer)
        summary.clientRoamingRefused = adapter.getRefusedMediaCount(adapter.refusedDueToRoamingLimit, mediaType, SyncWay.fromServer)
        summary.clientCancelRefused = adapter.getRefusedMediaCount(adapter.refusedDueToCancel, mediaType, SyncWay.fromServer)
        summary.clientChargingRefused = adapter.getRefusedMediaCount(adapter.refusedDueToCharging, mediaType, SyncWay.fromServer)
        summary.clientNoSpaceRefused = adapter.getRefusedMediaCount(adapter.refusedDueToNoSpace, mediaType, SyncWay.fromServer)

        summary.serverErrorRefused = adapter.getRefusedMediaCount(adapter.refusedDueToError, mediaType, SyncWay.fromClient)
        summary.serverConnectionRefused = adapter.getRefusedMediaCount(adapter.refusedDueToConnection, mediaType, SyncWay.fromClient)
        summary.serverWifiLimitRefused = adapter.getRefusedMediaCount(adapter.refusedDueToWifiLimit, mediaType, SyncWay.fromClient)
        summary.serverDataLimitRefused = adapter.getRefusedMediaCount(adapter.refusedDueToDataLimit, mediaType, SyncWay.fromClient)
        summary.serverRoamingRefused = adapter.getRefusedMediaCount(adapter.refusedDueToRoamingLimit, mediaType, SyncWay.fromClient)
        summary.serverCancelRefused = adapter.getRefusedMediaCount(adapter.refusedDueToCancel, mediaType, SyncWay.fromClient)
        summary.serverChargingRefused = adapter.getRefusedMediaCount(adapter.refusedDueToCharging, mediaType, SyncWay.fromClient)

        return summary
    }

    private fun constructSmsSummary(serverResult: List<ModificationResult>, clientResult: List<SmsModificationResult>): SyncSummary =
        SyncSummary(Tools.createSummary(serverResult), Tools.createSummary(clientResult.map { it -> it.toModificationResult() }.toList()))

    /**
     * Works only when a mapping version was saved earlier; without one it returns an empty array
     * and leaves the mapping unchanged. Each modification found for deletion is removed from the
     * mapping and applied through the adapter, and progress is reported as index + 1 out of the
     * total. The trimmed mapping is saved once, under the new anchor, after the whole list.
     */
    private fun deleteDeletedMediaFilesFromServer(mediaType: MediaType,
                                                  filesListOnDevice: List<MediaFile>?,
                                                  anchor: String, progress: (Long, Long) -> Int):
        Array<ModificationResult> {
        var result: Array<ModificationResult> = emptyArray()
        val mediaFilesMapping = mediaAdapter.getSavedMediaFilesMapping(mediaType)
        val version = mediaFilesMapping.version
        if(version != null) {
            val modificationsToDeleteFromServer = MediaTools.getMediaFileModificationsToDelete(mediaAdapter, mediaType, filesListOnDevice, version)
            if (!modificationsToDeleteFromServer.isEmpty()) {
                publishProgress(AppResources.string.mediaSync_deleting_items_d, MediaType.toPimType(mediaType)!!, 0.5)

                modificationsToDeleteFromServer.forEachIndexed { index, modification ->
                    (version as MutableMap<String?, MediaFileMappingItem>).remove(modification.luid)
                    result += mediaAdapter.applyModification(modification)
                    progress((index + 1).toLong(), modificationsToDeleteFromServer.size.toLong())
                }
                val newMapping = MediaFilesMapping(anchor, version)
                mediaAdapter.saveMediaFilesMapping(mediaType, newMapping)
            }
        }
        return result;
    }

    /**
     * Pages through server changes 500 at a time and applies each one locally.
     * expectedServerChangesCount comes from preferences, falls back to the last server contact
     * count for fromServer when it is 0, and is raised whenever a single page holds more. Example:
     * an expectation of 0 and a first page of 120 raises it to 120, so progress runs from 1/120 to
     * 120/120.
     */
    private fun getAndApplyModificationsFromServer(deviceId: RestDeviceId, ticket: String, progress: (Long, Long)->Int): List<ModificationResult> {
        var result = arrayListOf<ModificationResult>()
        var limitReached = false
        var lastLuidIndex = 0
        // Starts at 1 so that the first applied change reports 1 of n. Only changes that produced
        // a non-null result advance it.
        var processedChangesCount = 1
        val limit = 500
        publishProgress(AppResources.string.checking_server_changes, PimType.contact, 0.0)
        var expectedServerChangesCount:Int = prefs.expectedServerContactsChangesCount
        if (expectedServerChangesCount==0 && syncWay == SyncWay.fromServer)
            expectedServerChangesCount = prefs.getLastContactCount().countOnServer
        while (!limitReached) {
            // The skip grows by 500 on each page whatever the page held. Paging ends when the
            // server marks a response as final or sends no modifications.
            val modificationsRequest = api.getSyncModifications(deviceId, ticket, lastLuidIndex, limit)
            Log.i(Tools.LOG_TAG,"getAndApplyModificationsFromServer [expectedServerChangesCount = $expectedServerChangesCount]: modificationsRequest => limit = $limit / skip = $lastLuidIndex")
            if(modificationsRequest?.modifications!=null){
                if(modificationsRequest.modifications!!.count()>expectedServerChangesCount){
                    expectedServerChangesCount = modificationsRequest.modifications!!.count()
                }
                try {
                    modificationsRequest.modifications!!.forEach { mod ->
                        val resultModification = writeModificationFromServer(mod)
                        if (resultModification != null) {
                            result.add(resultModification)
                            if (resultModification.pimType == PimType.contact)
                                // The same contact results are also kept on the adapter, because
                                // run builds the contact summary from that list. It must already
                                // be non-null here.
                                contactsAdapter.serverModificationResults!!.add(resultModification)

                            // minOf caps the reported value at the expectation once more changes
                            // arrive. With an expectation of 500 and a second page of 300, the
                            // counter reaches 800 but progress stays at 500/500.
                            progress(minOf(processedChangesCount,expectedServerChangesCount).toLong(), expectedServerChangesCount.toLong())
                            processedChangesCount++
                        }
                    }
                }catch (e:Exception){
                    // An exception while applying a page ends paging at once and returns the
                    // changes applied so far. No further pages are requested.
                    return result
                }

                // Empties the page list after it has been applied, so the page's objects are not
                // held through the remaining requests.
                modificationsRequest.modifications!!.clear()
                lastLuidIndex += limit
                limitReached = modificationsRequest.final
            } else {
                limitReached = true
            }
        }
        Log.i(Tools.LOG_TAG, "getAndApplyModificationsFromServer: Finished! ${result.size} modifications performed")
        return result
    }

    /**
     * The list passed in is the server media list filtered by processMediaSync. A null list, or a
     * cancel already flagged on the adapter, returns an empty result. Deletion runs only below
     * Android R and only with the removing preference and a non-empty saved mapping. Restoring
     * depends only on its own preference. Exceptions are logged, and whatever was collected before
     * them is returned.
     */
    private fun getMediaFilesModificationsFromServer(mediaType: MediaType,
                                                        filesListOnDevice:List<MediaFile>?): List<ModificationResult> {
        val result = arrayListOf<ModificationResult>()
        val mediaFilesMapping = mediaAdapter.getSavedMediaFilesMapping(mediaType)
        if (filesListOnDevice!=null) {
            try {
                if (!mediaAdapter.mediaSyncCanceled) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && prefs.mediaSyncRemoving) {
                        val mappingIsPresented = mediaFilesMapping.version!=null && !mediaFilesMapping.version!!.isEmpty()
                        if (mappingIsPresented) {
                            result.addAll(deleteDeletedMediaFilesFromServer(mediaType, filesListOnDevice, anchor) { itemsProgress, itemsMax ->
                                publishProgress(AppResources.string.mediaSync_deleting_items_d, MediaType.toPimType(mediaType)!!, 25.0 / itemsMax * 0.01 * itemsProgress + 0.5)

                                0
                            })
                        }
                    }
                    if (prefs.mediaSyncRestoring) {
                        result.addAll(restoreRestoredMediaFilesFromServer(context, mediaType, deviceId, filesListOnDevice, mediaFilesMapping.version))
                    }
                }
            } catch (e: Exception) {
                Log.e(Tools.LOG_TAG, "Exception occurred in downloading/deleting $mediaType from server.\ncause: $e\n${e.cause}")
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * progressPart = 1 / (2 * totalItems), because each call is counted once when loaded and once
     * when sent. For 200 calls that is 0.0025 per step, or 1.0 in all. The batches go out with
     * lastRequest false, and the caller sends the final request.
     */
    private fun sendAllCallsLogs(totalItems: Int): List<ModificationResult> {
        progressPart = 100.0 / totalItems / 100 / 2
        val modifications = callLogSyncAdapter.getModifications(true, null) { _, _ ->
            currentProgress += progressPart
            publishProgress(AppResources.string.sync_loading_items, PimType.phonecall, currentProgress)
            0
        }
        return sendCallsModifications(anchor, modifications, false)
    }

    /**
     * Picks the call-log send for the sync direction. A fast twoWay sync sends only the given
     * changes; a non-fast one and the slow directions resend the whole call log; archive sends
     * nothing. The also block then always sends an empty request flagged as last, because call log
     * is the last type in run's order. run never reaches the fromServer branch, since it disables
     * call log for that direction.
     */
    private fun sendCallLogModificationsToServer(ticket: String, modifications: MutableList<CallModification>?, fast: Boolean): List<ModificationResult> {
        return when (syncWay) {
            SyncWay.twoWay ->
                if (fast)
                    if (modifications!=null && !modifications.isEmpty())
                        sendCallsModifications(ticket, modifications, false)
                    else
                        arrayListOf<ModificationResult>()
                else runCallsSlowSync()
            SyncWay.twoWaySlow -> runCallsSlowSync()
            SyncWay.fromClient -> runCallsSlowSync()
            SyncWay.fromServer -> sendCallsModifications(ticket, null, callLogSyncEnabled)
            SyncWay.archive -> arrayListOf()
        }.also {
            sendCallsModifications(ticket, null, true)// final empty request
        }
    }

    private fun runCallsSlowSync() : List<ModificationResult> =
        sendAllCallsLogs(CallLogTools.getAllCallsCount(context))

    /**
     * Sends calls in batches of 25. The map lambda records each result, updates the version map,
     * advances progress and numbers the modification before the batch is sent. Every batch uses
     * the same lastRequest, so callers pass false and send a separate empty final request. A null
     * list sends one empty request. The finally block clears the caller's list even when a send
     * throws.
     */
    private fun sendCallsModifications(ticket: String, modifications: MutableList<CallModification>?, lastRequest: Boolean): List<ModificationResult> {
        val result = arrayListOf<ModificationResult>()
        try {
            if (modifications != null) {
                val groupedModifications = modifications.chunked(25)
                groupedModifications.forEach { modList ->
                    api.sendSyncData(deviceId, syncInfo!!.ticket, ticket, modList.map {
                        run {
                            result.add(it.toResult())
                            if(it.type!=ModificationType.deleted) {
                                // Only calls that are not deletions get a version entry, keyed by
                                // luid with the call time as text.
                                callLogSyncAdapter.versionsMap[it.luid.toString()] = it.call?.time.toString()
                            }
                            currentProgress += progressPart
                            publishProgress(AppResources.string.sync_sending_items, it.pimType, currentProgress)
                            currentModificationNumber++
                            it.number = currentModificationNumber
                            it
                        }
                    }, lastRequest)
                }
            } else {
                api.sendSyncData(deviceId, syncInfo!!.ticket, ticket, ArrayList<Modification>(), lastRequest)
            }
        } finally {
            modifications?.clear()
        }

        return result
    }

    /**
     * Same batching, numbering and clearing as the call sender, but without a version map. The
     * results are kept so run can build the contact summary.
     */
    private fun sendContactsModifications(ticket: String, modifications: MutableList<ContactModification>?, lastRequest: Boolean): List<ContactModificationResult> {
        val result = arrayListOf<ContactModificationResult>()
        try {
            if (modifications != null) {
                val groupedModifications = modifications.chunked(25)
                groupedModifications.forEach { modList ->
                    api.sendSyncData(deviceId, syncInfo!!.ticket, ticket, modList.map {
                        run {
                            result.add(it.toResult())
                            currentProgress += progressPart
                            publishProgress(AppResources.string.sync_sending_items, it.pimType, currentProgress)
                            currentModificationNumber++
                            it.number = currentModificationNumber
                            it
                        }
                    }, lastRequest)
                }
            } else {
                api.sendSyncData(deviceId, syncInfo!!.ticket, ticket, ArrayList<Modification>(), lastRequest)
            }
        } finally {
            modifications?.clear()
        }

        return result
    }

    /**
     * Loads one account's contacts 500 at a time by offset and sends each batch with lastRequest
     * false. For 1001 contacts, three batches start at offsets 0, 500 and 1000; 0 contacts returns
     * before any query.
     */
    private fun sendContactsModificationsGradually(totalItems: Int,
                                                   ids: MutableMap<String, String>?, phonesIds: MutableMap<String, String>?, emailsIds: MutableMap<String, String>?, account: AccountInfoWithMeta): List<ContactModificationResult> {
        val result = arrayListOf<ContactModificationResult>()

        val batchSize = 500
        // Each contact advances progress twice, once when loaded and once when sent, so one
        // account adds 0.96 / accounts. Example: 2 accounts with 1000 contacts each gives 96 / 2 /
        // 1000 / 200 = 0.00024 per step. Each account then adds 0.48, and with PROGRESS_START the
        // total ends at 0.99.
        progressPart = 96.0 / accounts!!.count() / totalItems.toDouble() / 200

        val batches = Math.ceil((totalItems.toDouble() / batchSize)).toInt()
        if (batches == 0) return result

        for (i in 1..batches) {
            val modifications = contactsAdapter.getModificationsWithLimitAndOffset(
                    true, ids, phonesIds, emailsIds, account,
                    batchSize * (i - 1), batchSize) { _, _ ->
                currentProgress += progressPart
                publishProgress(AppResources.string.sync_loading_items, PimType.contact, currentProgress)
                0
            }

            result.addAll(sendContactsModifications(anchor, modifications.toMutableList(), false))
        }

        return result
    }

    /**
     * Resets progress to PROGRESS_START and chooses the contact send for the sync direction. A
     * fast twoWay sync with an empty list sends nothing. The final empty request is added here
     * only when neither SMS nor call log follows. For fromServer the empty request in the branch
     * carries the final flag itself whenever SMS is off.
     */
    private fun sendContactsModificationsToServer(ticket: String, modifications: MutableList<ContactModification>?, fast: Boolean): List<ContactModificationResult> {
        currentProgress = PROGRESS_START
        return when (syncWay) {
            SyncWay.twoWay ->
                if (fast)
                    if (modifications!=null && !modifications.isEmpty())
                        sendContactsModifications(ticket, modifications, false)
                    else
                        arrayListOf<ContactModificationResult>()
                else runContactsSlowSync()
            SyncWay.twoWaySlow -> runContactsSlowSync()
            SyncWay.fromClient -> runContactsSlowSync()
            SyncWay.fromServer -> sendContactsModifications(ticket, null, !smsSyncEnabled)
            SyncWay.archive -> arrayListOf()
        }.also {
            if (syncWay != SyncWay.fromServer && !smsSyncEnabled && !callLogSyncEnabled) {
                sendContactsModifications(ticket, null, true)// final empty request

            }
        }
    }

    /**
     * Runs the gradual send once per filtered account, using that account's itemsCount. If run has
     * not yet filtered accounts, nothing is sent.
     */
    private fun runContactsSlowSync(): List<ContactModificationResult> {
        return if (accounts!=null) {
            val res = arrayListOf<ContactModificationResult>()
            accounts!!.forEach {
                res.addAll(sendContactsModificationsGradually(it.itemsCount, null, null, null, it))
            }

            res
        } else {
            arrayListOf<ContactModificationResult>()
        }
    }

    /**
     * Builds a fresh deletion from the luid. The luid is parsed as an Int for the number, so a
     * luid that is not numeric throws here. If the luid is on the server, the server file is
     * deleted, and only a successful delete updates the stats and mapping. Otherwise the file is
     * only removed from the local mapping and the replaced list. Progress always advances, and a
     * result is returned even when the server delete fails.
     */
    private fun sendDeletedMediaModification(modification: MediaFileModification): ModificationResult =
            MediaFileModification(modification.mediaType, SyncWay.fromClient, null,
                    ModificationType.deleted, modification.luid?.toInt() ?: 0, modification.luid, "")
                    .let {
                        if (mediaAdapter.serverMediaFilesIds?.contains(it.luid) == true) {
                            it.luid?.let { luid ->
                                if (api.deleteFile(deviceId, luid)) {
                                    mediaAdapter.addSentMediaFileModificationToStats(it)
                                    mediaAdapter.saveCurrentMediaFileToMapping(anchor, it)
                                }
                            }
                        } else {
                            it.luid?.let { luid ->
                                mediaAdapter.deleteMediaFileFromMapping(it.mediaType, luid)
                                mediaAdapter.deleteReplacedMediaFile(it.mediaType, luid)
                            }
                        }

                        currentProgress += progressPart
                        publishProgress(AppResources.string.mediaSync_deleting_items_s, MediaType.toPimType(modification.mediaType)!!, currentProgress)
                        it
                    }.toResult()

    // files are uploaded in chunks of 2097152 bytes
    private fun sendFileModificationByChunks(modification: MediaFileModification,
                                             mediaFileChunk: MediaFileChunk?, timerForRetry: Boolean): ModificationResult? {
        var eTag = ""
        var offset: Long = 0
        var chunkIndex = 0
        var bytesSent: Long = 0
        var rootInputStream: FileInputStream? = null

        return try {
            mediaFileChunk?.let {
                eTag = it.eTag
                // The saved record describes a chunk the server has already accepted, so uploading
                // continues one chunk size after its start.
                offset = it.offset!!.toLong() + 2097152
                chunkIndex = (offset / 2097152).toInt()
            }

            val mediaFile = File(modification.file!!.uri!!)
            val inputStream = FileInputStream(mediaFile)
            rootInputStream = inputStream

            var remainingFileLength = mediaFile.length()
            // The size is refreshed from the file on disk, because the chunk count and the stored
            // stats must match the bytes actually read.
            modification.file!!.size = remainingFileLength
            // Example: a 5,000,000-byte file gives ceil(2.38) = 3 chunks, and the file's share of
            // progressPart is split three ways.
            val chunksCount = Math.ceil(remainingFileLength / 2097152.0).toInt()
            val progressPartByChunk = progressPart / chunksCount

            while (remainingFileLength > 0) {
                // The chunk is read before the branch, so chunks already on the server are read as
                // well. The last chunk is shorter, for example 805,696 bytes for a 5,000,000-byte
                // file.
                val stream = MediaTools.getFileChunk(inputStream, if (2097152 > remainingFileLength) remainingFileLength.toInt() else 2097152)

                // Skipping only moves the counters forward by a whole chunk; nothing is sent until
                // bytesSent reaches the resume offset.
                if (bytesSent < offset) {
                    bytesSent += 2097152
                    remainingFileLength -= 2097152
                } else if (stream != null) {
                    // null stops the upload, otherwise holds the chunk index and eTag to go on with
                    val nextState = uploadFileChunkSection(modification, stream, eTag, chunkIndex, chunksCount, bytesSent, remainingFileLength, progressPartByChunk, timerForRetry)
                            ?: return null
                    // An unchanged pair leaves chunkIndex where it was while the byte counters
                    // still advance. The loop therefore goes on, and the final count check treats
                    // the file as failed.
                    chunkIndex = nextState.first
                    eTag = nextState.second
                    remainingFileLength -= 2097152
                    bytesSent += 2097152
                } else {
                    Logger.logEvent(context, "MediaSyncAdapter: Error occurred in uploading ${modification.mediaType} (${modification.luid}) to server. [file = ${modification.file!!.displayName} / id = ${modification.file!!.id} / fileLength = ${modification.file!!.size} / offset = $bytesSent]")
                    mediaAdapter.deleteLastMediaFileChunkFromMapping(modification)
                    mediaAdapter.addRefusedDueToError(modification)
                    return null
                }
            }

            // On completion the final eTag goes onto the modification, and the file mapping and
            // stats are updated. The in-progress chunk record is then removed, so a later run will
            // not try to resume this file.
            if (chunksCount == chunkIndex) {
                modification.eTag = eTag
                mediaAdapter.saveCurrentMediaFileToMapping(anchor, modification)
                mediaAdapter.addSentMediaFileModificationToStats(modification)
                mediaAdapter.deleteLastMediaFileChunkFromMapping(modification)
                Logger.logEvent(context, "MEDIA: ${modification.mediaType} [id = ${modification.luid} / uri = ${modification.file!!.uri} / fileHash = ${modification.eTag} / modified = ${modification.file!!.modified}] was uploaded to the server.")
                modification.toResult()
            } else {
                Logger.logEvent(context, "MediaSyncAdapter: Error occurred in uploading ${modification.mediaType} (${modification.luid}) to server. [file = ${modification.file!!.displayName} / id = ${modification.file!!.id} / fileLength = ${modification.file!!.size} / offset = $bytesSent] Cause: count of chunks to send != count of sent chunks")
                mediaAdapter.deleteLastMediaFileChunkFromMapping(modification)
                // An error is recorded only when the file is not already refused for quota,
                // cancel, charging or a network limit. This keeps each failure under one reason in
                // the summary.
                if (arrayListOf(
                                mediaAdapter.refusedDueToQuotaLimit,
                                mediaAdapter.refusedDueToCancel,
                                mediaAdapter.refusedDueToCharging,
                                mediaAdapter.refusedDueToWifiLimit,
                                mediaAdapter.refusedDueToDataLimit,
                                mediaAdapter.refusedDueToRoamingLimit
                        ).none { it.contains(Pair(modification.luid, modification)) })
                    mediaAdapter.addRefusedDueToError(modification)
                null
            }
        } catch (e: Exception) {
            // A server error naming inconsistent chunks only drops the local chunk record, so the
            // next attempt starts from zero. It is not reported or counted as refused.
            if (e is ServerApiException && e.message != null && e.message!!.contains("InconsistentChunksError")) {
                mediaAdapter.deleteLastMediaFileChunkFromMapping(modification)
            } else {
                val errorText = "MediaSyncAdapter: Exception occurred in uploading ${modification.mediaType} (${modification.luid}) to server. [file = ${modification.file?.displayName} / id = ${modification.file?.id} / fileLength = ${modification.file?.size} / offset = ${bytesSent}] Cause: $e"
                Logger.logEvent(context, errorText)
                AppTools.reportException(e, prefs.userId.credentials.username, arrayOf(
                        Pair("ticket", syncInfo?.ticket ?: ""),
                        Pair("errorText", errorText)
                ))
                mediaAdapter.addRefusedDueToError(modification)
            }
            null
        } catch (e: Error) {
            Logger.logEvent(context, "MediaSyncAdapter: Error occurred in uploading ${modification.mediaType} (${modification.luid}) to server. [file = ${modification.file?.displayName} / id = ${modification.file?.id} / fileLength = ${modification.file?.size} / offset = $bytesSent] Cause: $e\n${e.cause}")
            AppTools.reportException(e, prefs.userId.credentials.username, arrayOf(Pair("ticket", syncInfo?.ticket ?: "")))
            mediaAdapter.addRefusedDueToError(modification)

            null
        } finally {
            // Closes the file stream on every exit path, including the early null returns inside
            // the loop.
            rootInputStream?.close()
        }
    }

    /**
     * Checks the per-chunk conditions and uploads one chunk. It returns the next index and eTag,
     * the unchanged pair, or null to stop the file. With timerForRetry true a blocking condition
     * records a refusal and returns null; with false it returns the unchanged pair and records
     * nothing. Status 201 or 204 with an eTag advances; 507, 429 and 412 stop the file; any other
     * status keeps the pair.
     */
    private fun uploadFileChunkSection(modification: MediaFileModification, stream: ByteArrayInputStream,
                                       eTag: String, chunkIndex: Int, chunksCount: Int, offset: Long, remainingFileLength: Long, progressPartByChunk: Double, timerForRetry:Boolean): Pair<Int, String>? {
        val unchanged = Pair(chunkIndex, eTag)
        // The cancel preference is read again before every chunk, so a cancel takes effect in the
        // middle of a file.
        mediaAdapter.mediaSyncCanceled = prefs.mediaSyncCanceled

        if (mediaAdapter.mediaSyncCanceled) {
            return if (timerForRetry) null else unchanged
        }

        val checkForCharging = Info.isPluggedOrCharging(context)
        val checkForChargingPref = prefs.mediaSyncWhenCharging

        // When the charge-only preference is on, a chunk is sent only while the device is plugged
        // in or charging.
        if (checkForChargingPref) {
            if (!checkForChargingPref || !checkForCharging) {
                if (timerForRetry) {
                    mediaAdapter.addRefusedDueToCharging(modification)
                    return null
                }
                return unchanged
            }
        }

        val mediaSyncWifiLimitNoLimit = prefs.mediaSyncWifiLimit == "1010"
        // Unlike checkAndSend, this subtracts one chunk rather than the whole file. Example: a
        // Wi-Fi limit of 10,000,000 with 8,000,000 used gives 10,000,000 - 8,000,000 - 2097152 =
        // -97,152, so the chunk is refused.
        val currentWifiLimit = if (mediaSyncWifiLimitNoLimit) 1L else mediaAdapter.wifiLimit - mediaAdapter.currentWifiUsedSpace - 2097152
        val mediaSyncDataLimitNoLimit = prefs.mediaSyncDataLimit == "1010"
        val currentDataLimit = if (mediaSyncDataLimitNoLimit) 1L else mediaAdapter.dataLimit - mediaAdapter.currentDataUsedSpace - 2097152

        val isConnectedToWifi = Info.isWifiConnected(context)
        val isOnRoaming = Info.isOnRoaming(context)
        val mediaSyncOnRoaming = prefs.mediaSyncOnRoaming

        val writeToWifiIsPossible = isConnectedToWifi && (currentWifiLimit > 0)
        val writeToDataIsPossible = !isConnectedToWifi && (currentDataLimit > 0) && !isOnRoaming
        val writeToDataOnRoamingIsPossible = !isConnectedToWifi && (currentDataLimit > 0) && isOnRoaming && mediaSyncOnRoaming

        if (!writeToWifiIsPossible && !writeToDataIsPossible && !writeToDataOnRoamingIsPossible) {
            if (timerForRetry) {
                if (isConnectedToWifi) mediaAdapter.addRefusedDueToWifiLimit(modification)
                else {
                    if (!isOnRoaming)
                        mediaAdapter.addRefusedDueToDataLimit(modification)
                    else
                        mediaAdapter.addRefusedDueToRoamingLimit(modification)
                }
                return null
            }
            return unchanged
        }

        // The last chunk is the one at index chunksCount - 1, for example index 2 of a 3-chunk
        // file.
        val isLastChunk = (chunkIndex + 1) == chunksCount
        val chunkLength = if (2097152 > remainingFileLength) remainingFileLength.toInt().toLong() else 2097152L

        // Both the MIME type and the call result are unwrapped with !!. A null from either throws,
        // and that lands in the Exception handler of sendFileModificationByChunks, which reports
        // the file and refuses it.
        val uploadChunkResult = api.uploadFileChunk(deviceId,
                MediaTools.getMimeType(mediaAdapter.resolver, Uri.parse(modification.file!!.uri))!!,
                modification, stream, chunkLength,
                offset, eTag, isLastChunk, { _, _ ->
            currentProgress += progressPartByChunk
            publishProgress(AppResources.string.sync_sending_items, MediaType.toPimType(modification.mediaType)!!, currentProgress)
            0
        })!!

        val statusCode = uploadChunkResult.first.toInt()
        val newETag = uploadChunkResult.second

        return when (statusCode) {
            201, 204 -> {
                if (newETag != null) {
                    // A 201 or 204 response without a new eTag returns the unchanged pair. The
                    // file then fails the final chunk count check.
                    default201and203Handler(newETag, modification, offset, remainingFileLength, isConnectedToWifi)
                    Pair(chunkIndex + 1, newETag)
                } else {
                    unchanged
                }
            }
            507 -> {
                default507Handler(modification)
                null
            }
            429 -> {
                default429Handler(modification, offset, statusCode, chunkLength, isLastChunk)
                null
            }
            412 -> {
                default412Handler(modification, offset, statusCode, chunkLength, isLastChunk)
                null
            }
            else -> unchanged
        }
    }

    /**
     * A 412 response drops the local chunk record, so the file restarts from zero next time, and
     * counts the file as an error.
     */
    private fun default412Handler(modification: MediaFileModification, offset: Long, statusCode: Int, chunkLength: Long, isLastChunk: Boolean) {
        mediaAdapter.deleteLastMediaFileChunkFromMapping(modification)
        mediaAdapter.addRefusedDueToError(modification)
        Logger.logEvent(context, "MediaSyncAdapter: statusCode = $statusCode Error occurred when upload file chunk [file = ${modification.file!!.displayName} / id = ${modification.file!!.id} / fileLength = ${modification.file!!.size} / offset = $offset / chunkLength = $chunkLength / lastChunk = $isLastChunk]. Response status code = $statusCode")
    }

    /**
     * A 429 response clears every open chunk on the server for this device, not only this file's,
     * and counts the file as an error.
     */
    private fun default429Handler(modification:MediaFileModification, offset: Long, statusCode: Int, chunkLength: Long, isLastChunk: Boolean) {
        mediaAdapter.addRefusedDueToError(modification)
        api.clearChunksOnServer(deviceId)
        Logger.logEvent(context, "MediaSyncAdapter: statusCode = $statusCode Error: Too many opened chunks! when upload file chunk [file = ${modification.file!!.displayName} / id = ${modification.file!!.id} / fileLength = ${modification.file!!.size} / offset = $offset / chunkLength = $chunkLength / lastChunk = $isLastChunk]")
    }

    /**
     * Clearing spaceIsAvailable makes checkAndSend refuse every later file for quota without
     * contacting the server.
     */
    private fun default507Handler(modification: MediaFileModification) {

        mediaAdapter.spaceIsAvailable = false

        mediaAdapter.addRefusedDueToQuotaLimit(modification)
    }

    /**
     * Saves this chunk's start offset and the full chunk size as the resume point. The session
     * counter for the active network grows by the real chunk length; for the last piece of a
     * 5,000,000-byte file that is 5,000,000 - 4,194,304 = 805,696 bytes.
     */
    private fun default201and203Handler(eTag: String, modification: MediaFileModification, offset: Long, remainingFileLength: Long, isConnectedToWifi: Boolean) {
        mediaAdapter.saveCurrentMediaFileChunkToMapping(MediaFileChunk(
                modification.mediaType, SyncWay.fromClient,
                modification.file!!.id!!, modification.file!!.modified!!, 2097152L.toString(), offset.toString(),
                eTag))
        val chunkLength = if (2097152 < remainingFileLength) 2097152L else remainingFileLength

        if (isConnectedToWifi) mediaAdapter.currentWifiUsedSpace += chunkLength
        else mediaAdapter.currentDataUsedSpace += chunkLength
    }

    /**
     * Sends each modification in turn and keeps only non-null results. The cancel preference is
     * checked before each one. On cancel, the whole list and the results so far go to
     * addRefusedDueToCancel, and the method returns at once.
     */
    private fun sendMediaModifications(modifications: List<MediaFileModification>?): List<ModificationResult> {
        val result = arrayListOf<ModificationResult>()
        if (modifications != null && !modifications.isEmpty())
            modifications.forEach {
                mediaAdapter.mediaSyncCanceled = prefs.mediaSyncCanceled

                if (mediaAdapter.mediaSyncCanceled) {
                    mediaAdapter.addRefusedDueToCancel(modifications, result)
                    return result
                } else {
                    val modificationResult = checkAndSendMediaModification(it)
                    if (modificationResult != null) result.add(modificationResult)
                }
            }
        return result
    }

    /**
     * Walks each sync folder in pages of 10 files. totalFolders is really a page count: 40 files
     * give 4 pages at offsets 0, 10, 20 and 30. progressPart = 1 / (2 * folders * files): with 2
     * folders of 40 files each step adds 0.00625, so one folder adds at most 0.5. Media types
     * outside the four listed return an empty list.
     */
    private fun sendMediaModificationsGradually(context: Context,
                                                ids: MutableMap<String, MediaFileMappingItem>?, mediaType: MediaType): List<ModificationResult> {
        val result = arrayListOf<ModificationResult>()

        when (mediaType) {
            MediaType.photo, MediaType.video, MediaType.audio, MediaType.file -> {
                val folderList = mediaAdapter.foldersForSync?.map {
                    it.name to MediaTools.getMediaFilesInFolderCount(context, mediaType, it)
                } ?: emptyList()

                mediaAdapter.foldersForSync?.forEach { folder ->
                    val itemsInFolderCount = folderList.firstOrNull { it.first == folder.name }?.second?.toDouble() ?: 0.0
                    val totalFolders = Math.ceil(itemsInFolderCount / 10).toInt()
                    progressPart = 0.01 * ((100.0 / (mediaAdapter.foldersForSync?.count() ?: 1)) / itemsInFolderCount / 2)

                    for (folderNumber in 0 until totalFolders) {
                        val modifications: List<MediaFileModification> =
                                mediaAdapter.getModifications(true, ids, MediaTools.queryMediaFilesByFolderWithLimitAndOffset(context, mediaType, folder, folderNumber * 10, 10), mediaType) { _, _ ->
                                    currentProgress += progressPart
                                    // Once the cancel flag is set, the loading label switches to
                                    // the finalizing text while the remaining pages are still
                                    // walked.
                                    val resourceId = if (mediaAdapter.mediaSyncCanceled)
                                        AppResources.string.mediaSync_sync_finalizing
                                    else
                                        AppResources.string.sync_loading_items
                                    publishProgress(resourceId, MediaType.toPimType(mediaType)!!, currentProgress)
                                    0
                                }
                        result.addAll(sendMediaModifications(modifications))
                    }
                }
            }
        }
        return result
    }

    /**
     * A twoWay sync with a saved mapping sends only the given changes, with progressPart = 1 /
     * count, so 50 changes add 0.02 each. Without a mapping, and for the slow and fromClient
     * directions, every enabled folder is scanned. fromServer and archive upload nothing.
     */
    private fun sendMediaModificationsToServer(modifications: List<MediaFileModification>?, mediaType: MediaType): List<ModificationResult> {
        val savedMediaFilesMapping = mediaAdapter.getSavedMediaFilesMapping(mediaType)
        return when (syncWay) {
            SyncWay.twoWay -> {
                if (savedMediaFilesMapping.version != null) {
                    if (modifications != null && !modifications.isEmpty()) {

                        progressPart = 100.0 / modifications.count() * 0.01
                        sendMediaModifications(modifications)
                    } else {
                        arrayListOf()
                    }
                } else
                    runSlowSync(mediaType)
            }
            SyncWay.twoWaySlow -> runSlowSync(mediaType)
            SyncWay.fromClient -> runSlowSync(mediaType)
            SyncWay.fromServer -> arrayListOf()
            SyncWay.archive -> arrayListOf()
        }
    }

    private fun runSlowSync(mediaType: MediaType): List<ModificationResult> {
        return sendMediaModificationsGradually(context, null, mediaType)
    }

    private fun sendMediaOrSkipIfExist(modification: MediaFileModification): ModificationResult? {
        // A file whose luid is already on the server is written to the mapping and reported as
        // skipped. checkAndSend runs only for the other files.
        if (mediaAdapter.serverMediaFilesIds?.contains(modification.luid) == true) {
            mediaAdapter.saveCurrentMediaFileToMapping(anchor, modification)
            currentProgress += progressPart
            publishProgress(AppResources.string.sync_skipping_items, MediaType.toPimType(modification.mediaType)!!, currentProgress)
            return null
        }

        return checkAndSend(modification)
    }

    /**
     * Same batching, numbering and list clearing as the contact and call senders, applied to SMS.
     */
    private fun sendSmsModifications(ticket: String, modifications: MutableList<SmsModification>?, lastRequest: Boolean): List<SmsModificationResult> {
        val result = arrayListOf<SmsModificationResult>()
        try {
            if (modifications != null) {
                val groupedModifications = modifications.chunked(25)
                groupedModifications.forEach { modList ->
                    api.sendSyncData(deviceId, syncInfo!!.ticket, ticket, modList.map {
                        run {
                            result.add(it.toResult())
                            currentProgress += progressPart
                            publishProgress(AppResources.string.sync_sending_items, it.pimType, currentProgress)
                            currentModificationNumber++
                            it.number = currentModificationNumber
                            it
                        }
                    }, lastRequest)
                }
            } else {
                api.sendSyncData(deviceId, syncInfo!!.ticket, ticket, ArrayList<Modification>(), lastRequest)
            }
        } finally {
            modifications?.clear()
        }

        return result
    }

    /**
     * Loads SMS 500 at a time by offset. progressPart = 1 / (2 * total), because each message is
     * counted when loaded and again when sent; for 400 messages that is 0.00125 per step. A count
     * of 0 returns before progressPart is computed.
     */
    private fun sendSmsModificationsGradually(totalItems: Int, account: MutableMap<String, String>?): List<SmsModificationResult> {
        val result = arrayListOf<SmsModificationResult>()

        val batchSize = 500

        val batches = Math.ceil((totalItems.toDouble() / batchSize)).toInt()
        if (batches == 0) return result

        progressPart = 100.0 / totalItems.toDouble() / 100 / 2

        for (i in 1..batches) {
            val modifications = smsAdapter.getModificationsWithLimitAndOffset(
                true, account, batchSize * (i - 1), batchSize) { _, _ ->
                currentProgress += progressPart
                publishProgress(AppResources.string.sync_loading_items, PimType.sms, currentProgress)
                0
            }

            result.addAll(sendSmsModifications(anchor, modifications.toMutableList(), false))
        }

        return result
    }

    /**
     * A fast twoWay sync sends only the given changes; the slow directions resend every SMS. The
     * final empty request is added only when call log is off and the direction is not fromServer.
     * For fromServer the empty request in the branch carries the final flag whenever call log is
     * off.
     */
    private fun sendSmsModificationsToServer(ticket: String, modifications: MutableList<SmsModification>?, fast: Boolean): List<SmsModificationResult> {
        return when (syncWay) {
            SyncWay.twoWay -> if (fast)
                if (modifications!=null && !modifications.isEmpty())
                    sendSmsModifications(ticket, modifications, false)
                else
                    arrayListOf<SmsModificationResult>()
            else
                runSmsSlowSync()
            SyncWay.twoWaySlow -> runSmsSlowSync()
            SyncWay.fromClient -> runSmsSlowSync()
            SyncWay.fromServer ->
                sendSmsModifications(ticket, null, !callLogSyncEnabled)
            SyncWay.archive -> arrayListOf()
        }.also {
            if (syncWay != SyncWay.fromServer && !callLogSyncEnabled) {
                sendSmsModifications(ticket, null, true) // final empty request

            }
        }
    }

    private fun runSmsSlowSync(): List<SmsModificationResult> {
        return sendSmsModificationsGradually(SmsTools.getAllSmsCount(context), null)
    }

    /**
     * Takes locks only below Android P. The wake-lock timeout comes from the sync direction, the
     * accounts and the total size of enabled photos or videos. A Wi-Fi lock is taken only if Wi-Fi
     * is connected at this moment. run releases both in its finally block.
     */
    private fun setLocks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val mediaFilesTotalSize: Long =
                    if (prefs.photosSyncEnabled || prefs.videosSyncEnabled)
                        MediaTools.getMediaFilesTotalSize(context, prefs, mediaTypesToSync)
                    else
                        0
            val timeout = AppTools.setTimeoutToWakeLock(syncWay, prefs, allAccounts, mediaFilesTotalSize)

            Log.i(Tools.LOG_TAG, "timeout = $timeout")

            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncService:WakeLock")
            wakeLock?.acquire(timeout)

            if (Info.isWifiConnected(context)) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiLock = wifiManager.createWifiLock(Tools.WIFI_MODE_FULL_HIGH_PERF, "SyncService:WifiLock")
                wifiLock?.acquire()
            }
        }

    }

    /**
     * Only contact changes are applied; any other type returns null and is ignored by the paging
     * loop. An exception while applying is logged and also gives null, so the loop goes on with
     * the next change.
     */
    private fun writeModificationFromServer(modification: Modification): ModificationResult? {
        try {
            return when (modification.pimType) {
                PimType.contact -> contactsAdapter!!.applyModification(modification as ContactModification)
                else -> null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(Tools.LOG_TAG, "writeModificationFromServer: Error = ${e.message}")
        }

        return null
    }

    /**
     * Runs the session in a fixed order: locks, accounts and ticket, then client sends per type,
     * then server contact changes, luid posting, version mappings, media, summaries, and finally
     * alarm reset. syncInfo, accounts and anchor are set before any helper reads them. The locks
     * are released in finally even when a step throws.
     */
    suspend fun run(): RestSyncResultAdvanced {
        setLocks()

        accounts = AccountsTools.filterAccounts(allAccounts)

        try {
            //**** Synchronization ****//

            publishProgress(AppResources.string.sync_authenticating, PimType.contact, PROGRESS_AUTHENTICATING)
            // get contact mapping & anchor
            val info = contactsAdapter!!.getSavedVersionsInfo()

            // The tags must be final before getSyncTicket. Call log is switched off for fromServer
            // before its tag would be added.
            if(smsSyncEnabled)
                pimTypeTags = pimTypeTags.plus(PimType.sms)
            if(syncWay==SyncWay.fromServer) callLogSyncEnabled=false
            if(callLogSyncEnabled)
                pimTypeTags = pimTypeTags.plus(PimType.phonecall)

            // The ticket request carries the previous contact anchor. The new anchor is taken only
            // after the ticket request returns, and every mapping saved in this session uses it.
            syncInfo = api.getSyncTicket(api.context.deviceInfo, deviceId, syncWay, typeOfSync, info.anchor, pimTypeTags, prefs)
            anchor = Tools.formatDate(Date(System.currentTimeMillis()))
            publishProgress(AppResources.string.sync_authenticating, PimType.contact, PROGRESS_AUTHENTICATING+0.01)
            // send modifications to server
            contactsAdapter.clientModificationResults = sendContactsModificationsToServer(anchor, changes?.filterIsInstance<ContactModification>()?.toMutableList(), syncInfo!!.isFast)
            // The finalizing label is shown only when this direction actually sent client data.
            if (syncWay != SyncWay.fromServer)
                publishProgress(AppResources.string.mediaSync_sync_finalizing, PimType.contact, 1.0)

            // Each send phase counts its progress from zero on its own scale.
            currentProgress = 0.0

            if (smsSyncEnabled) {
                smsAdapter.clientModificationResults = sendSmsModificationsToServer(anchor, changes?.filterIsInstance<SmsModification>()?.toMutableList(), syncInfo!!.isFast)
                if (syncWay != SyncWay.fromServer)
                    publishProgress(AppResources.string.mediaSync_sync_finalizing, PimType.sms, 1.0)
            }

            currentProgress = 0.0

            if (callLogSyncEnabled) {
                callLogSyncAdapter.clientModificationResults = sendCallLogModificationsToServer(anchor, changes?.filterIsInstance<CallModification>()?.toMutableList(), syncInfo!!.isFast)
                if (syncWay != SyncWay.fromServer)
                    publishProgress(AppResources.string.mediaSync_sync_finalizing, PimType.phonecall, 1.0)
            }
            // get modifications from server
            if (syncWay != SyncWay.fromClient) {
                publishProgress(AppResources.string.sync_receiving_modifications, PimType.contact,0.0)
                // fromClient skips pulling. modificationsFromServer is then an empty list, so the
                // luid post and summaries below still have data to work with.
                modificationsFromServer = getAndApplyModificationsFromServer(deviceId, syncInfo!!.ticket) { itemsProgress, itemsMax ->
                    publishProgress(AppResources.string.sync_receiving_modifications, PimType.contact,(itemsProgress.toDouble() / itemsMax))
                    0
                }
            } else {
                modificationsFromServer = arrayListOf()
            }

            // The luids are posted even when the list is empty.
            api.postSyncLuids(deviceId, syncInfo!!.ticket, modificationsFromServer!!) { itemsProgress, itemsMax ->
                publishProgress(AppResources.string.sync_check_modifications, PimType.contact, (itemsProgress.toDouble() / itemsMax))
                0
            }
            // save anchor & versions (when sync mode is "from client", or "from server" -> recompute all contact mappings)
            // save anchor & versions for contacts
            if (syncWay == SyncWay.fromClient || syncWay == SyncWay.fromServer)
                // For one-way directions the stored contact versions are discarded first, so the
                // recompute below rebuilds every mapping rather than updating them.
                contactsAdapter.deleteVersionsInfo()
            // Each callback reports its fraction divided by the number of filtered accounts.
            val infoContacts = contactsAdapter.computeAllVersionsNew(anchor, accounts!!) { itemsProgress, itemsMax ->
                val progress: Double = 1 * ((itemsProgress.toDouble() / itemsMax) / accounts!!.count())
                publishProgress(AppResources.string.sync_saving_mappings_contacts, PimType.contact, progress)
                0
            }

            contactsAdapter.saveVersionsInfo(infoContacts)

            publishProgress(AppResources.string.sync_saving_mappings_contacts, PimType.contact, 1.0)
            // save anchor & versions for sms
            if (smsSyncEnabled) {
                // progressCounter counts callbacks and ignores itemsProgress, so the reported
                // value is the number of calls so far divided by itemsMax.
                var progressCounter = 1
                val infoSms = smsAdapter.computeVersions(anchor) { itemsProgress, itemsMax ->
                    publishProgress(AppResources.string.sync_saving_mappings_sms, PimType.sms, progressCounter.toDouble() / itemsMax)
                    progressCounter++
                    0
                }
                smsAdapter.saveVersionsInfo(infoSms)
                publishProgress(AppResources.string.sync_saving_mappings_sms, PimType.sms, 1.0)

                if (prefs.smsSyncFirstTimeEnabled) {
                    prefs.smsSyncFirstTimeEnabled = false
                }

                // The stored count of required SMS changes goes back to 0 once SMS versions have
                // been saved.
                prefs.saveRequiredSMSChangesCount(0)
            }

            if (callLogSyncEnabled) {
                val infoCallLog = callLogSyncAdapter.computeVersions(anchor)
                callLogSyncAdapter.saveVersionsInfo(infoCallLog)
                publishProgress(AppResources.string.sync_saving_mappings_calls, PimType.phonecall, 1.0)
            }

            if (info.anchor == null) // auto sync turns on after the first synchronization
                prefs.setAutoSyncEnabled(true)
            // get info about media
            val mediaInfo = api.getMediaInfo(deviceId)
            // Missing media info leaves quota and usage at 0. checkAndSend then computes 0 - 0 -
            // used - length < 0 for any non-empty file, so every upload is refused for quota.
            mediaAdapter.quotaBytes = mediaInfo?.quota?.bytes ?: 0
            mediaAdapter.totalServerUsageBytes = mediaInfo?.total?.bytes ?: 0

            // Both limit preferences are unwrapped with !!, so each must hold a value when media
            // sync runs.
            mediaAdapter.wifiLimit = MediaTools.run { AppTools.resolveLimit(prefs.mediaSyncWifiLimit!!).toBytes() }
            mediaAdapter.dataLimit = MediaTools.run { AppTools.resolveLimit(prefs.mediaSyncDataLimit!!).toBytes() }
            // perform media sync if the feature is enabled
            if (mediaTypesToSync.isNotEmpty()) {
                publishProgress(AppResources.string.sync_check_media_modifications, PimType.photo, 0.0)
                // The server list is fetched once for all enabled types. Unused chunks are then
                // removed and ids remapped for each type before any upload starts.
                mediaAdapter.mediaOnServer = MediaTools.getMediaListFromServer(api, mediaAdapter, deviceId,
                    mediaTypesToSync)

                for (mediaType in mediaTypesToSync) {
                    mediaAdapter.deleteUnusedMediaFileChunksFromServer(mediaType)
                    mediaAdapter.mediaOnServer?.let { MediaTools.remapIdsOnServer(api, mediaAdapter, deviceId, mediaType, it) }
                }

                // The stored cancel flag is cleared before uploads start, so only a cancel
                // requested during this media phase stops them.
                prefs.mediaSyncCanceled = false

                mediaAdapter.foldersForSync = MediaTools.manageMediaFoldersToSync(context, prefs, false)

                if (prefs.mediaSyncRestoring || prefs.mediaSyncRemoving) {
                    publishProgress(AppResources.string.checking_server, PimType.fromMediaType(MediaType.photo)!!, 0.0)
                    MediaTools.updateDevicesToRestore(api, deviceId, prefs.getGroupList(prefs.savedMediaGroupsListKey))
                }

                val mediaFileChanges = changes?.filterIsInstance<MediaFileModification>()?.toMutableList()
                for (mediaType in mediaTypesToSync) {
                    // Set per type, because sendMediaOrSkipIfExist and
                    // sendDeletedMediaModification test luids against it for the type being
                    // synced.
                    mediaAdapter.serverMediaFilesIds = MediaTools.getServerMediaFilesIds(mediaAdapter.mediaOnServer, mediaType)
                    val mediaFileChangesForCurrentMediaType = mediaFileChanges?.filter { it.mediaType == mediaType }?.toMutableList()

                    processMediaSync(mediaFileChangesForCurrentMediaType, mediaType)
                }
                // Media info is fetched again after all types are done, so the saved figures
                // include this session's uploads.
                val newMediaInfo = api.getMediaInfo(deviceId)
                MediaTools.saveMediaInfo(newMediaInfo, prefs)

                MediaTools.actualizeFoldersToSync(context, prefs, mediaTypesToSync)

                manageExistingChunks(api.getChunkList(deviceId))
            }

            publishProgress(AppResources.string.sync_finishing_sync, PimType.contact, 1.0)

            val result = RestSyncResultAdvanced()

            // The contact lists are unwrapped with !!, and both are filled earlier in run. The SMS
            // summary has an empty server side because SMS changes are never pulled here.
            result.summaryContacts = constructContactSummary(contactsAdapter.serverModificationResults!!, contactsAdapter.clientModificationResults!!)
            result.summarySms = constructSmsSummary(ArrayList(), smsAdapter.clientModificationResults.toList())
            result.summaryCallLogs = constructCallLogSummary(callLogSyncAdapter.clientModificationResults.toList())
            result.summaryPhotos = constructMediaFileSummary(mediaAdapter, MediaType.photo)
            result.summaryVideos = constructMediaFileSummary(mediaAdapter, MediaType.video)
            result.syncInfo = syncInfo

            AutoSync.resetAlarmsAndTimersWhenManualSync(context, prefs, typeOfSync, api)

            return result
        } finally {
            // The Wi-Fi lock is released whenever it was created. The wake lock is released only
            // while still held, because it was acquired with a timeout and may already have
            // expired.
            wifiLock?.release()
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }
    }

    /**
     * Uploads unless the direction is fromServer. It then pulls deletions and restores unless the
     * direction is fromClient or neither the restore nor the remove preference is on. Results are
     * stored only for photo and video, which are the two types the summaries read. The server list
     * is fetched again before pulling, because the uploads above may have changed it.
     */
    private fun processMediaSync(changes: List<MediaFileModification>?, mediaType: MediaType) {
        currentProgress = 0.0

        publishProgress(AppResources.string.sync_check_media_modifications, MediaType.toPimType(mediaType)!!, currentProgress)

        if (syncWay != SyncWay.fromServer) {
            val resultModifications = sendMediaModificationsToServer(changes, mediaType)
            when (mediaType) {
                MediaType.photo -> mediaAdapter.clientPhotosModifications = resultModifications
                MediaType.video -> mediaAdapter.clientVideosModifications = resultModifications
                else -> {
                }
            }
        }

        if (syncWay != SyncWay.fromClient && (prefs.mediaSyncRestoring || prefs.mediaSyncRemoving)) {
            publishProgress(AppResources.string.mediaSync_checking_server, PimType.fromMediaType(mediaType)!!, 0.5)
            mediaAdapter.mediaOnServer = MediaTools.getMediaListFromServer(api, mediaAdapter, deviceId,
                mediaTypesToSync)

            val filesListOnDevice = MediaTools.getFilteredMediaOnServer(mediaAdapter.mediaOnServer, mediaType)
            val resultServerModifications = getMediaFilesModificationsFromServer(mediaType, filesListOnDevice)

            when (mediaType) {
                MediaType.photo -> mediaAdapter.serverPhotosModifications = resultServerModifications
                MediaType.video -> mediaAdapter.serverVideosModifications = resultServerModifications
                else -> {
                }
            }

            mediaAdapter.manageRestoredMediaFiles(mediaType, anchor)
        }

        publishProgress(AppResources.string.mediaSync_sync_finalizing, MediaType.toPimType(mediaType)!!,1.0)
    }

    /**
     * Downloads each file returned by getMediaFilesFromServerToRestore and applies it as a created
     * or updated change, according to the second element of the pair. Progress spans from 0.75 by
     * 17 * 0.0075 = 0.1275 in total: with 10 files restoreProgress is 0.01275, and
     * commonProgressPart grows by about 1 per file. An empty list only cleans unused chunks and
     * returns.
     */
    private fun restoreRestoredMediaFilesFromServer(context: Context, mediaType: MediaType, deviceId: RestDeviceId, serverFilesList: List<MediaFile>?, restoredIds: Map<String, MediaFileMappingItem>?): List<ModificationResult> {
        val result = arrayListOf<ModificationResult>()
        // A Ref.DoubleRef lets the download helpers add to this value in place, so each chunk's
        // progress contribution is visible to later chunks and files.
        val commonProgressPart = Ref.DoubleRef()
        commonProgressPart.element = 0.01

        val mediaSyncOnRoaming = prefs.mediaSyncOnRoaming

        val mediaObjects = MediaTools.getMediaFilesFromServerToRestore(context, mediaType, serverFilesList, restoredIds)
        val restoreProgress = if (mediaObjects.isNotEmpty()) (17.0 / mediaObjects.count()) * 0.0075 else 0.01
        val deleteProgress = if (mediaObjects.isNotEmpty()) (3.0 / mediaObjects.count()) * 0.0075 else 0.01

        if (mediaObjects.isEmpty()) {
            mediaAdapter.deleteUnusedMediaFileChunksFromServer(mediaType)
            return result
        }

        publishProgress(AppResources.string.mediaSync_restoring_items, MediaType.toPimType(mediaType)!!, 0.75)

        mediaObjects.forEach {
            try {
                // Once the adapter flags that the device has no free space, every remaining file
                // is refused for that reason without being downloaded.
                if(!mediaAdapter.noFreeSpaceOnDevice) {
                    val mediaFileRestoredSuccessfully = restoreGetRestoredMediaFileChunks(context, commonProgressPart, mediaType, mediaSyncOnRoaming, restoreProgress, deleteProgress, deviceId, it.first.id!!, mediaType)
                    if (mediaFileRestoredSuccessfully.first) { // media file was restored from server
                        val newFile = mediaFileRestoredSuccessfully.second!!

                        val modification = MediaFileModification(mediaType, SyncWay.fromServer, newFile, it.second, 1, newFile.id, newFile.eTag)
                        val newResult = mediaAdapter.applyModification(modification)

                        // A result with a null luid means the local apply failed, so the file is
                        // counted as an error and the restore record is not written.
                        if (newResult.luid != null) {
                            result.add(newResult)
                            mediaAdapter.saveRestoredMediaFile(mediaType, it.first.id!!, newFile.displayName!!, it.first.eTag!!)
                            mediaAdapter.deleteLastMediaFileChunkFromMapping(modification)

                            when (mediaType) {
                                MediaType.photo -> {
                                    when (it.second) {
                                        // Restored bytes are added to the created or updated total
                                        // of the matching type; audio and other files are not
                                        // added.
                                        ModificationType.created -> mediaAdapter.totalPhotosSize.created += newFile.size
                                        ModificationType.updated -> mediaAdapter.totalPhotosSize.updated += newFile.size
                                        else -> {
                                        }
                                    }
                                }
                                MediaType.video -> {
                                    when (it.second) {
                                        ModificationType.created -> mediaAdapter.totalVideosSize.created += newFile.size
                                        ModificationType.updated -> mediaAdapter.totalVideosSize.updated += newFile.size
                                        else -> {
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        } else {
                            mediaAdapter.addRefusedDueToError(modification)
                        }
                    } else {
                        Log.i(Tools.LOG_TAG, "restoredMediaFileSuccess = FALSE!")
                    }
                } else {
                    mediaAdapter.addRefusedDueToNoSpaceOnDevice(MediaFileModification(mediaType, SyncWay.fromServer, MediaFile(), it.second, 0, it.first.id!!, ""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // This refusal has no file and no luid, so only the type and direction identify it
                // in the counts.
                mediaAdapter.addRefusedDueToError(MediaFileModification(mediaType, SyncWay.fromServer, null, it.second, 1, null, null))
            }
        }

        return result
    }

    /**
     * Before cancel, progress runs from 0.75 with the restore span. After cancel it jumps to 0.95
     * plus the smaller delete span, 3 * 0.0075 = 0.0225 in total.
     */
    private fun restoreComputeProgress(deleteProgress: Double, restoreProgress: Double, commonProgressPart: Double): Double
        = if (mediaAdapter.mediaSyncCanceled) 0.95 + deleteProgress * commonProgressPart else 0.75 + restoreProgress * commonProgressPart

    /**
     * Downloads one chunk into a temporary file, after re-checking cancel, charging and the
     * network limits. Unlike the upload check, no chunk size is subtracted from the limits. A
     * cancel returns null without a refusal, while the other gates record one. The file is
     * appended to when isDownloadFile is true and overwritten otherwise. A null server stream
     * returns null without a refusal; an exception records an error and returns null.
     */
    private fun restoreDownloadAndSaveMediaFileChunk(context: Context,
                                                     mediaType: MediaType,
                                                     mediaSyncOnRoaming: Boolean,
                                                     commonProgressPart: Ref.DoubleRef,
                                                     restoreProgress: Double,
                                                     deleteProgress: Double,
                                                     deviceId: RestDeviceId,
                                                     mediaTypeForNotifications: MediaType,
                                                     mediaItemId: String,
                                                     chunkSize: Int,
                                                     offset: Int,
                                                     isDownloadFile: Boolean): RestoredMediaFileChunk? {
        val temporaryFileName = mediaAdapter.TEMPORARY_FILE + mediaItemId + mediaAdapter.TEMPORARY_FILE_POSTFIX

        val file: File = File(context.getExternalFilesDir(null), temporaryFileName)
        var restoredMediaFileChunk: RestoredMediaFileChunk? = null

        try {
            mediaAdapter.mediaSyncCanceled = prefs.mediaSyncCanceled

            if (mediaAdapter.mediaSyncCanceled) return null

            val checkForCharging = Info.isPluggedOrCharging(context)
            val checkForChargingPref = prefs.mediaSyncWhenCharging

            val modification = MediaFileModification(mediaType, SyncWay.fromServer, MediaFile(), ModificationType.created, 0, mediaItemId, "")

            if (checkForChargingPref) {
                if (!checkForChargingPref || !checkForCharging) {
                    mediaAdapter.addRefusedDueToCharging(modification)
                    return null
                }
            }

            val mediaSyncWifiLimitNoLimit = prefs.mediaSyncWifiLimit == "1010"
            val currentWifiLimit = if (mediaSyncWifiLimitNoLimit) 1L else mediaAdapter.wifiLimit - mediaAdapter.currentWifiUsedSpace
            val mediaSyncDataLimitNoLimit = prefs.mediaSyncDataLimit == "1010"
            val currentDataLimit = if (mediaSyncDataLimitNoLimit) 1L else mediaAdapter.dataLimit - mediaAdapter.currentDataUsedSpace

            val isConnectedToWifi = Info.isWifiConnected(context)
            val isOnRoaming = Info.isOnRoaming(context)

            val writeToWifiIsPossible = isConnectedToWifi && (currentWifiLimit > 0)
            val writeToDataIsPossible = !isConnectedToWifi && (currentDataLimit > 0) && !isOnRoaming
            val writeToDataOnRoamingIsPossible = !isConnectedToWifi && (currentDataLimit > 0) && isOnRoaming && mediaSyncOnRoaming

            when {
                writeToWifiIsPossible || writeToDataIsPossible || writeToDataOnRoamingIsPossible -> {}
                else -> {
                    when {
                        isConnectedToWifi -> mediaAdapter.addRefusedDueToWifiLimit(modification)
                        !isOnRoaming -> mediaAdapter.addRefusedDueToDataLimit(modification)
                        else -> mediaAdapter.addRefusedDueToRoamingLimit(modification)
                    }
                    return null
                }
            }

            val chunksInputStream = api.downloadFileChunk(deviceId, mediaItemId, chunkSize.toLong(), offset) { _, _ ->
                publishProgress(AppResources.string.sync_downloading_items, MediaType.toPimType(mediaTypeForNotifications)!!, restoreComputeProgress(deleteProgress, restoreProgress, commonProgressPart.element))
                0
            }

            if (chunksInputStream != null) {
                val length = chunksInputStream.length
                // The whole chunk is read into memory with readFully, which fails if the stream
                // ends before length bytes.
                val chunk = ByteArray(length.toInt())

                val output = FileOutputStream(file, isDownloadFile)

                try {
                    DataInputStream(chunksInputStream.mediaFileStream).run {
                        readFully(chunk, 0, length.toInt())
                        close()
                    }
                    output.write(chunk)
                    // Download records keep fixed text in place of the modified time and eTag.
                    // They are found by item id, type and the fromServer direction.
                    val newMediaChunk = MediaFileChunk(mediaTypeForNotifications, SyncWay.fromServer, mediaItemId, "NoModified", chunksInputStream.length.toString(), offset.toString(), "NoETag")
                    mediaAdapter.saveCurrentMediaFileChunkToMapping(newMediaChunk)

                    // The usage counter grows by the requested chunk size rather than the bytes
                    // received, so a final chunk of 300,000 bytes still adds 2097152.
                    if (isConnectedToWifi) mediaAdapter.currentWifiUsedSpace += chunkSize.toLong()
                    else mediaAdapter.currentDataUsedSpace += chunkSize.toLong()

                    restoredMediaFileChunk = chunksInputStream
                } finally {
                    output.flush()
                    output.close()

                    api.close()
                }
            }
        } catch (e: Exception) {
            Logger.logEvent(context, "MediaSyncAdapter: Exception occurred in downloading $mediaType from server.\ncause: ${e.cause}\nmessage: ${e.message}")
            e.printStackTrace()
            mediaAdapter.addRefusedDueToError(MediaFileModification(mediaType, SyncWay.fromServer, MediaFile(), ModificationType.created, 0, mediaItemId, ""))
            return null
        }

        return restoredMediaFileChunk
    }

    /**
     * Restores one server file and returns whether the temporary file matched the server eTag,
     * together with the file metadata. With a saved download record it appends from that offset +
     * 2097152 (2097152 becomes 4194304). Without one it deletes any old temporary file and starts
     * at 0. It returns (false, null) when the first chunk carries no metadata or the real type
     * differs from the requested one.
     */
    private fun restoreGetRestoredMediaFileChunks(context: Context,
                                                  commonProgressPart: Ref.DoubleRef,
                                                  mediaType: MediaType,
                                                  mediaSyncOnRoaming: Boolean,
                                                  restoreProgress: Double,
                                                  deleteProgress: Double,
                                                  deviceId: RestDeviceId,
                                                  mediaItemId: String,
                                                  mediaTypeForNotifications: MediaType): Pair<Boolean, MediaFile?> {
        val mediaFileChunk = mediaAdapter.getMediaFileChunk(mediaTypeForNotifications, mediaItemId)

        var offset 			= 0
        var isDownloadFile 	= false
        if(mediaFileChunk != null) {
            offset = mediaFileChunk.offset!!.toInt() + 2097152
            isDownloadFile = true
        } else {
            val file: File = File(context.getExternalFilesDir(null), mediaAdapter.getTemporaryFileName(mediaItemId))
            file.delete()
        }

        val firstMediaFileChunk = restoreDownloadAndSaveMediaFileChunk(context, mediaType, mediaSyncOnRoaming, commonProgressPart, restoreProgress, deleteProgress, deviceId, mediaTypeForNotifications, mediaItemId, 2097152, offset, isDownloadFile)

        if (firstMediaFileChunk?.mediaFile != null) {
            val mediaFile = firstMediaFileChunk.mediaFile
            // A 5,000,000-byte file gives 3 chunks, so each downloaded chunk adds one third to the
            // shared progress value.
            val chunksCount = Math.ceil(mediaFile!!.size.toDouble() / 2097152)
            commonProgressPart.element += (1.0 / chunksCount)

            val realMediaType = MediaTools.getMediaFileType(mediaFile!!.mimeType)!!
            if(realMediaType == mediaTypeForNotifications) {
                var currentOffset = offset + 2097152
                var isLastChunk = false
                // The loop stops at the chunk flagged as final or at the first null, for example
                // after a cancel or a refused limit. Either way the MD5 check below runs on
                // whatever was written.
                while (!isLastChunk) {
                    val allMediaFileChunk = restoreDownloadAndSaveMediaFileChunk(context, mediaType, mediaSyncOnRoaming, commonProgressPart, restoreProgress, deleteProgress, deviceId, mediaTypeForNotifications, mediaItemId, 2097152, currentOffset, true)
                    if(allMediaFileChunk != null) {
                        isLastChunk = allMediaFileChunk.finalChunk
                        currentOffset += 2097152
                        commonProgressPart.element += (1.0 / chunksCount)
                    } else {
                        isLastChunk = true
                    }
                }
                val temporaryFileName = mediaAdapter.getTemporaryFileName(mediaItemId)
                val file: File = File(context.getExternalFilesDir(null), temporaryFileName)

                var md5Checked = MD5.checkMD5(mediaFile.eTag, file)
                // On a mismatch the temporary file and its download record are removed, so the
                // next attempt starts from offset 0.
                if(!md5Checked) {
                    file.delete()
                    mediaAdapter.deleteMediaFileChunk(mediaTypeForNotifications, mediaItemId)
                }
                return Pair(md5Checked, mediaFile)
            }
        }
        return Pair(false, null)
    }

    /**
     * Reconciles local chunk records with the server's open chunks. If there are no local records
     * but the server has chunks, the server is cleared. If local records exist but the server has
     * none, each local record is dropped. When both sides have entries, nothing changes.
     */
    private fun manageExistingChunks(ids: Array<String>?) {
        val existingChunks = mediaAdapter.getSavedMediaFilesChunksMapping()
        if (existingChunks.isNullOrEmpty() && ids != null && ids.isNotEmpty()) api.clearChunksOnServer(deviceId)
        if (existingChunks == null || existingChunks.isEmpty()) return
        if (ids == null || ids.isEmpty()) existingChunks.forEach { mediaAdapter.deleteLastMediaFileChunkFromMapping(MediaFileModification(it.mediaType, it.direction, null, ModificationType.created, 0, it.parentId, it.eTag)) }
    }

    /**
     * Returns the same instance to drop the resume point and a new one to keep it. The caller
     * relies on that identity through ===. A changed modification time drops the record, so the
     * upload restarts. An unchanged file is re-read into a new created modification. A missing
     * file deletes the partial upload on the server, drops the record, and returns the original.
     */
    private fun manageFileChunk(modification: MediaFileModification,
                                mediaFileChunk: MediaFileChunk?,
                                mediaType: MediaType): MediaFileModification =
        mediaFileChunk?.let {
            val file = mediaAdapter.readMediaFile(mediaFileChunk.parentId, mediaFileChunk.mediaType, true)

            when {
                file?.modified != null && mediaFileChunk.parentModified != file.modified -> {
                    mediaAdapter.deleteLastMediaFileChunkFromMapping(MediaFileModification(mediaType, SyncWay.fromClient, file, ModificationType.deleted, 0, mediaFileChunk.parentId, ""))
                    modification
                }
                file?.modified != null -> MediaFileModification(mediaType, SyncWay.fromClient, file, ModificationType.created, file.id!!.toInt(), file.id!!, file.eTag)
                else -> {
                    api.deleteBigFile(deviceId, mediaFileChunk.parentId, true)
                    mediaAdapter.deleteLastMediaFileChunkFromMapping(MediaFileModification(mediaType, SyncWay.fromClient, file, ModificationType.deleted, 0, mediaFileChunk.parentId, ""))
                    modification
                }
            }
        } ?: modification


    /**
     * Called from inside the loops and callbacks of every phase, so an implementation should
     * return quickly. The value is a fraction of the current phase: for example 0.5 and 0.75 mark
     * the media delete and restore stages, and 1.0 marks a finished phase.
     */
    abstract fun publishProgress(stringId: Int, pimType: PimType, value: Double);
}
