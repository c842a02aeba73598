/*
 * Gathers the helpers shared by the sync flow and the settings and feedback screens. They decide
 * the sync direction, check the server and the device for changes before a sync, and size a
 * wake-lock timeout from item counts and media sizes. They also store counts, limits and server
 * device info in Preferences and open external activities such as the browser, mail, contacts and
 * the store page. getChangesFromServer and saveLastItemsCounts each open a RestApi through
 * createRestApi and close it in a finally block. getModificationsFromClient runs one concurrent
 * scan per enabled data type, and setTimeoutToWakeLock adds tiered ten-minute slices from private
 * add* helpers into a shared Ref.LongRef.
 */
package com.pellera.android.toolkit

import com.pellera.android.R
import com.pellera.android.api.calls.CallLogSyncAdapter
import com.pellera.android.api.calls.CallLogTools
import com.pellera.android.api.contacts.ContactsSyncAdapter
import com.pellera.android.api.contacts.ContactsTools
import com.pellera.android.api.media.MediaSyncAdapter
import com.pellera.android.api.media.MediaTools
import com.pellera.android.api.sms.SmsSyncAdapter
import com.pellera.android.api.sms.SmsTools
import com.pellera.android.app.AccountInfoWithMeta
import com.pellera.android.app.AndroidVersionInfo
import com.pellera.android.app.ClientChangesChecker
import com.pellera.android.app.ConnectionException
import com.pellera.android.app.EmailInfo
import com.pellera.android.app.FcmMessage
import com.pellera.android.app.ItemsCount
import com.pellera.android.app.Limits
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.MediaGroup
import com.pellera.android.app.MediaType
import com.pellera.android.app.Message
import com.pellera.android.app.NoPermissionException
import com.pellera.android.app.NotificationChannelId
import com.pellera.android.app.PimType
import com.pellera.android.app.PlatformException
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestApiContext
import com.pellera.android.app.RestDeviceInfo
import com.pellera.android.app.RestFullServerDeviceInfo
import com.pellera.android.app.ServerApiException
import com.pellera.android.app.StorageException
import com.pellera.android.app.Sync
import com.pellera.android.app.SyncWay
import com.pellera.android.app.activity.Activities
import org.acra.ACRA
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.OperationApplicationException
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ListView

object AppTools {

    /**
     * The two request codes are private and reach callers only through getREQUEST_CODE_SMS_ROLE
     * and getSYNC_REQUEST_CODE at the end of the object.
     */
    private val SYNC_REQUEST_CODE = 5000
    private val REQUEST_CODE_SMS_ROLE = 4321
    /**
     * ERROR is used as the intent action and ERROR_TYPE as the extra key in sendErrorToResolver,
     * so the main activity can tell an error launch from a normal one by these two values.
     */
    val ERROR = "error"
    val ERROR_TYPE = "error_type"

    /**
     * The direction is fromClient only while preferences still require a first sync and Info
     * reports that the device never synced. In every other case it is twoWay. The button label
     * follows the same decision, so the label and the returned SyncWay always agree.
     */
    fun getSyncWayAndSyncButtonText(context: Context, prefs: Preferences): Pair<SyncWay, String> {
        val alreadySynced = Info.wasAlreadySynced(context)
        val fromClient = (prefs.firstSyncRequired && !alreadySynced)
        val syncWay = if (fromClient) SyncWay.fromClient else SyncWay.twoWay
        val syncButtonText =
            if (fromClient) context.getString(R.string.main_sync_button)
            else context.getString(R.string.sync_sms_notPremium_sync)
        return Pair(syncWay, syncButtonText)
    }

    /**
     * For a WebView, returning true means the app has handled the URL. Any URL without
     * "user_agreement" is therefore handed to an external ACTION_VIEW activity and not loaded in
     * place, while a URL containing it returns false and loads inside the WebView.
     */
    private fun openUrlExternally(context: Activity, url: String): Boolean {
        return if (!url.contains("user_agreement")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
            true
        } else {
            false
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added because context may be a service or the application context,
     * which cannot start an activity without it. Only the throwable's toString() travels in the
     * extra, not its stack trace.
     */
    fun sendErrorToResolver(context: Context, error: Throwable) {
        val intent = Intent(context, Activities.mainActivity)
        intent.action = ERROR
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(ERROR_TYPE, error.toString())
        context.startActivity(intent)
    }

    /**
     * Groups with count 0 are dropped first, and a null list yields an empty string. Example:
     * groups "Camera (12)" with 12 items, "" with 3 items and "Old" with 0 items give "Camera, "
     * followed by the localized "other" label.
     */
    fun getGroupListText(context: Context, groups: List<MediaGroup>?): String {
        val result = StringBuilder()
        groups?.let {
            val filteredGroups = it.filter { group -> group.count > 0 }
            filteredGroups.forEachIndexed { position, group ->
                var name: String = if (group.name != "") group.name else context.getString(
                    R.string.mediaSync_settings_groups_other
                )
                // The text from the first " (" onward is cut off, so a name with a bracketed
                // suffix such as "Camera (12)" shows as "Camera".
                if (name.contains(" ("))
                    name = name.substring(0, name.indexOf(" ("))
                result.append(name)
                // The separator test uses the size of the filtered list, so skipped empty groups
                // leave no trailing comma.
                if (position + 1 != filteredGroups.size)
                    result.append(", ")
            }
        }

        return result.toString()
    }

    /**
     * Returns true when the server holds changes worth pulling. It returns false when nothing
     * changed and also when a large deletion was detected, in which case a warning notification is
     * shown and the sync should not start. Exceptions from the API calls propagate to the caller
     * after the finally block closes the connection.
     */
    fun getChangesFromServer(context: Context, prefs: Preferences): Boolean {
        val detectedBigDeletes = false
        val api = createRestApi(context)
        try {
            val changesInfo = api.getChangesInfo(prefs.deviceId)
            // Any contacts reported in the changes info count as a server change. SMS changes are
            // not taken from the server here but from the smsSyncRequired preference.
            val serverContactsChanged = (changesInfo?.dataOnServer?.contactCount ?: 0) > 0
            val serverSmsChanged = prefs.smsSyncRequired

            val deviceInfo = api.getDeviceInfo(prefs.deviceId)
            // The device info is stored in preferences (email, premium date, notifications) before
            // any early return, so it is saved even when the sync is then blocked.
            saveSomeServerDeviceInfo(deviceInfo, prefs)
            val dataItemsCount = deviceInfo?.dataOnServer?.contactCount ?: 0
            // A null result skips the deletion checks. Otherwise index 0 is read as the "many
            // added" flag and index 1 as the "many updated" flag.
            val deletes = Tools.detectIfLotOfContactsDeleted(context, dataItemsCount, prefs)
            if (deletes != null) {
                val lotOfContactsAdded = deletes[0]
                val lotOfContactsUpdated = deletes[1]
                var lotOfSmsAdded = false
                if (prefs.smsSyncEnabled) {
                    // If the SMS check throws, including through the !! on a null result, SMS sync
                    // is switched off and smsSyncRequired is set. The next call of this method
                    // then reads that flag as serverSmsChanged at the top.
                    try {
                        lotOfSmsAdded =
                            Tools.detectIfLotOfSmsDeleted(
                                context,
                                deviceInfo?.dataOnServer?.smsCount ?: 0,
                                prefs
                            )!![0]
                    } catch (e: Exception) {
                        prefs.smsSyncEnabled = false
                        prefs.smsSyncRequired = true
                    }

                }
                // Any one flag blocks the sync. The notification type is contact whenever a
                // contact flag is set and sms only when the SMS flag alone fired.
                if (lotOfContactsAdded || lotOfContactsUpdated || lotOfSmsAdded) {
                    val type = if (lotOfContactsAdded || lotOfContactsUpdated) PimType.contact else
                        PimType.sms
                    Notifications.showBigDeletesNotification(context, lotOfContactsAdded, type)
                    Log.i(Tools.LOG_TAG, "SyncService: BigDeletesNotification - NO SYNC!")
                    return false
                }
            }
            val serverMediaChanged: Boolean
            // With photo and video sync both off, the method returns here without logging and
            // without the media comparison.
            if (prefs.photosSyncEnabled || prefs.videosSyncEnabled) {
                val oldInfoJson = prefs.mediaInfoJson
                var serverMediaChangedTemp = false
                if (oldInfoJson != null && deviceInfo != null) {
                    val oldMediaInfo = GsonTools.getMediaInfoFromJson(oldInfoJson)
                    val oldMediaInfoNormal = oldMediaInfo?.normal
                    val newMediaInfoNormal = deviceInfo.mediaInfo?.normal
                    if (oldMediaInfoNormal != null && newMediaInfoNormal != null) {
                        //compare old media with media on server
                        serverMediaChangedTemp =
                            (prefs.mediaSyncRestoring && (oldMediaInfoNormal.count < newMediaInfoNormal.count))
                        if (prefs.mediaSyncRemoving && (oldMediaInfoNormal.count > newMediaInfoNormal.count))
                            serverMediaChangedTemp = true
                    }
                }
                serverMediaChanged = serverMediaChangedTemp
            } else {
                return (serverContactsChanged || serverSmsChanged || detectedBigDeletes)
            }
            Logger.logEvent(
                context,
                "getChangesFromServer: serverContactsChanged = $serverContactsChanged " +
                        "/ serverSmsChanged = false / serverMediaChanged = $serverMediaChanged"
            )
            return (serverContactsChanged || serverSmsChanged || serverMediaChanged || detectedBigDeletes)
        } finally {
            // The connection is closed on every path, including the two early returns and any
            // exception thrown by the API.
            api.close()
        }
    }

    /**
     * Collects the pending modifications of every enabled data type whose permission is granted.
     * Each type runs in its own async child of coroutineScope, and the results are merged into one
     * untyped list. Types whose permission is missing are gathered in missingPermissionPimTypes
     * and either reported or skipped, depending on the calling context.
     */
    suspend fun getModificationsFromClient(
        context: Context,
        preferences: Preferences,
        fromSync: Boolean
    ): List<Any> = coroutineScope {

        val missingPermissionPimTypes = ArrayList<PimType>()
        val deferred: MutableList<Deferred<List<Any>>> =
            mutableListOf()

        // Contacts
        if (Permissions.isContactsPermissionGranted(context)) {
            val contactsDeferred = async {
                ContactsTools.getContactsModifications(context, fromSync)
            }
            deferred.add(contactsDeferred)
        } else {
            missingPermissionPimTypes.add(PimType.contact)
        }

        // SMS
        if (preferences.smsSyncEnabled) {
            if (Permissions.isSmsPermissionGranted(context)) {
                val smsDeferred = async {
                    SmsTools.getSmsModifications(context, fromSync)
                }
                deferred.add(smsDeferred)
            } else {
                missingPermissionPimTypes.add(PimType.sms)
            }
        }

        // CallLog
        if (preferences.featureCallLogBackupEnabled && preferences.callLogSyncEnabled) {
            if (Permissions.isCallLogPermissionGranted(context)) {
                val callDeferred = async {
                    CallLogTools.getCallLogModifications(context, fromSync)
                }
                deferred.add(callDeferred)
            } else {
                missingPermissionPimTypes.add(PimType.phonecall)
            }
        }

        // Photo / Video
        if (preferences.photosSyncEnabled || preferences.videosSyncEnabled) {

            // From API 33 photos and videos each need their own media permission and are recorded
            // as missing separately. Below API 33 a single write-storage permission covers both,
            // and its absence is recorded only as photo, even when only video sync is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (preferences.photosSyncEnabled) {

                    if (Permissions.isPhotosPermissionGranted(context)) {
                        val mediaPhotoDeferred = async {
                            MediaTools.getMediaModifications(
                                context, fromSync, preferences, MediaType.photo
                            )
                        }

                        deferred.add(mediaPhotoDeferred)
                    } else {
                        missingPermissionPimTypes.add(PimType.photo)
                    }
                }

                if (preferences.videosSyncEnabled) {
                    if (Permissions.isVideosPermissionGranted(context)) {
                        val mediaDeferred = async {
                            MediaTools.getMediaModifications(
                                context, fromSync, preferences, MediaType.video
                            )
                        }

                        deferred.add(mediaDeferred)
                    } else {
                        missingPermissionPimTypes.add(PimType.video)
                    }
                }
            } else {
                if (Permissions.isWriteStoragePermissionGranted(context)) {
                    if (preferences.photosSyncEnabled) {

                        val mediaPhotoDeferred = async {
                            MediaTools.getMediaModifications(
                                context, fromSync, preferences, MediaType.photo
                            )
                        }

                        deferred.add(mediaPhotoDeferred)
                    }
                    if (preferences.videosSyncEnabled) {
                        val mediaDeferred = async {
                            MediaTools.getMediaModifications(
                                context, fromSync, preferences, MediaType.video
                            )
                        }

                        deferred.add(mediaDeferred)
                    }
                } else {
                    missingPermissionPimTypes.add(PimType.photo)
                }
            }

        }

        // The check uses the simple class name of the context. Called from an activity named
        // "MainActivity", missing permissions are skipped silently and only the granted types are
        // scanned. From anywhere else, such as a service, a notification is shown and
        // NoPermissionException is thrown. That exception fails the scope, which cancels the async
        // scans already started.
        val currentActivity = context::class.java.simpleName
        if (missingPermissionPimTypes.isNotEmpty() && currentActivity != "MainActivity") {
            Notifications.showNoPermissionNotification(context, missingPermissionPimTypes)
            val missingPermissionBuilder = StringBuilder()
            // Example: missing contact and sms produce "[MISSING PERMISSION(S): contact,sms]". The
            // comma is omitted only for the element whose name equals the last one.
            for (element in missingPermissionPimTypes) {
                missingPermissionBuilder.append(
                    element.name + if (element.name != missingPermissionPimTypes.last().name) "," else ""
                )
            }
            throw NoPermissionException("getModificationsFromClient " +
                    "[MISSING PERMISSION(S): $missingPermissionBuilder]")
        }

        // awaitAll suspends until every scan finishes and rethrows the first failure, which
        // cancels the remaining scans. The flattened list keeps the order contacts, SMS, calls,
        // photos, videos.
        val deferredLists = deferred.awaitAll()
        val allItems = deferredLists.flatten()

        return@coroutineScope allItems
    }

    /**
     * While the sync service is in the foreground, only notification 123_456 is cancelled and
     * nothing is checked. Otherwise progress notification NOTIFICATION_LOCAL_ID is shown during the scan.
     */
    suspend fun computeClientChangesAndShowDialog(
        context: Context, preferences: Preferences, showNotification: Boolean
    ) {
        val serviceRunning = Info.isServiceInForeground(context, Sync.SyncService::class.java)
        if (serviceRunning) {
            Notifications.cancelNotification(context, 123_456)
            return
        }
        Notifications.cancelNotification(context, 123_456)
        val serviceTitle = context.getString(R.string.checking_changes)
        val serviceText = context.getString(R.string.checking_device)
        val notificationMessage = Message(serviceTitle, serviceText)
        val notificationWithProgress = CustomNotification(
            context = context, notificationId = Notifications.NOTIFICATION_LOCAL_ID, channelId = NotificationChannelId.Local
        )
        notificationWithProgress.showWithProgress(notificationMessage, null)

        val mediaFeaturesEnabled = (preferences.photosSyncEnabled || preferences.videosSyncEnabled)
        // Media folders to sync are updated before the scan below, and only when media sync is on
        // and the media permission is granted.
        val mediaPermissionGranted = Permissions.isMediaPermissionGranted(context)
        if (mediaFeaturesEnabled && mediaPermissionGranted) {
            MediaTools.manageMediaFoldersToSync(context, preferences, isServiceCall = true)
        }

        // fromSync = false marks this as a check, not a real sync. The exceptions described in
        // getModificationsFromClient propagate out of this method.
        val listModifications = getModificationsFromClient(
            context, preferences, fromSync = false
        )
        if (listModifications.isNotEmpty()) {
            val modificationsCount = listModifications.size
            val advanced = Tools.createChangesSummaries(listModifications)
            Logger.logEvent(
                context, "ClientChangesChecker: " +
                        "changes = $modificationsCount | " +
                        Tools.getFormattedDateFromLong(
                            context, System.currentTimeMillis(), true
                        )
            )
            Notifications.cancelNotification(context, Notifications.NOTIFICATION_LOCAL_ID)
            // When showNotification is false, the context is cast to Activity for the dialog, so
            // callers passing false must pass an Activity context.
            if (showNotification) {
                Notifications.showClientChangesNotification(context, advanced)
            } else Dialogs.showSyncRequiredDialog(context as Activity, advanced)
        } else {
            // The progress notification is cancelled in both branches, so it never outlives the
            // check when the scan returns normally.
            Notifications.cancelNotification(context, Notifications.NOTIFICATION_LOCAL_ID)
        }
    }

    /**
     * Gives the ListView a fixed height equal to the sum of its measured rows plus the dividers
     * between them. Example: three rows of 100 px each with a 2 px divider give 300 + 2 × 2 = 304
     * px.
     */
    fun setListViewHeight(accountList: ListView) {

        val listAdapter = accountList.adapter
        val numberOfItems = listAdapter.count

        // Get total height of all items.
        var totalItemsHeight = 0
        for (itemPos in 0 until numberOfItems) {
            val item = listAdapter.getView(itemPos, null, accountList)
            // measure(0, 0) passes MeasureSpec.UNSPECIFIED in both directions, so each row reports
            // its natural height. getView is called with no recycled view, which builds every row
            // anew.
            item.measure(0, 0)
            totalItemsHeight += item.measuredHeight
        }

        // Get total height of all item dividers.
        val totalDividersHeight: Int =
            accountList.dividerHeight * (numberOfItems - 1)

        // Set list height.
        val params = accountList.layoutParams
        params.height = totalItemsHeight + totalDividersHeight
        accountList.layoutParams = params
    }

    /**
     * The returned client routes link clicks through openUrlExternally, so which links stay inside
     * the WebView is decided by the URL check there.
     */
    fun getWebViewClient(context: Activity): WebViewClient {
        return object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request!!.url.toString()
                return openUrlExternally(context, url)
            }
        }
    }

    /**
     * Adds up itemsCount of every account except the one named "media" and converts the total into
     * tiered slices. Example: 3000 contacts plus 1500 SMS give 4500 items, which falls in the
     * 1001..5000 tier, so two slices (20 minutes) are added.
     */
    private fun addClientContactsAndSmsTimeout(
        accounts: ArrayList<AccountInfoWithMeta>, wakelockTime: Ref.LongRef, dividedWakelockTime: Long
    ) {
        var totalItems = 0
        val accountListContactsAndSms = ArrayList<AccountInfoWithMeta>()
        for (account in accounts) {
            if (account.name != "media")
                accountListContactsAndSms.add(account)
        }
        for (accountInfo in accountListContactsAndSms) {
            totalItems += accountInfo.itemsCount
        }
        wakelockTime.element += getContactsAndSmsTimeout(dividedWakelockTime, totalItems)
    }

    /**
     * The media byte total, or 0 when null, is turned into a megabyte string by Tools and cut to
     * whole megabytes. Any exception along the way, including an unparseable string, adds a
     * fallback of ten slices (100 minutes).
     */
    private fun addClientMediaTimeout(wakelockTime: Ref.LongRef, totalMedia: Long?, dividedWakelockTime: Long) {

        wakelockTime.element += try {
            val totalMediaMB = Tools.getMediaBytesToMB(totalMedia ?: 0)
            val totalMediaMBRounded = roundMBytes(totalMediaMB)
            getMediaTimeout(dividedWakelockTime, totalMediaMBRounded)
        } catch (e: Exception) {
            dividedWakelockTime * 10
        }
    }

    /**
     * Uses the server-side counts saved by saveLastCounts for contacts and SMS. If reading them
     * throws, ten slices are added instead.
     */
    private fun addServerContactsAndSmsTimeout(
        wakelockTime: Ref.LongRef, prefs: Preferences, dividedWakelockTime: Long
    ) {

        wakelockTime.element += try {
            val totalContacts = prefs.lastContactCount.countOnServer
            val totalSms = prefs.lastSmsCount.countOnServer
            getContactsAndSmsTimeout(dividedWakelockTime, totalContacts + totalSms)
        } catch (e: Exception) {
            dividedWakelockTime * 10
        }
    }

    /**
     * A null previousServerBytes fails the !!, and that exception, like any parse failure, is
     * caught and adds ten slices.
     */
    private fun addServerMediaTimeout(wakelockTime: Ref.LongRef, prefs: Preferences, dividedWakelockTime: Long) {
        wakelockTime.element += try {
            val totalMediaServer = prefs.previousServerBytes!!
            val totalMediaServerRounded = roundMBytes(totalMediaServer)
            getMediaTimeout(dividedWakelockTime, totalMediaServerRounded)
        } catch (e: Exception) {
            dividedWakelockTime * 10
        }
    }

    /**
     * Stores the device-side and server-side counts for contacts always, and for SMS and calls
     * only when their sync is enabled. A server count is 0 when the device info or its data
     * section is missing.
     */
    fun saveLastItemsCounts(context: Context, prefs: Preferences) {

        val api = createRestApi(context)
        try {
            val deviceInfo = api.getDeviceInfo(prefs.deviceId!!)

            saveLastCounts(
                PimType.contact,
                prefs,
                ContactsTools.getSelectedContactsCount(context),
                deviceInfo?.dataOnServer?.contactCount ?: 0
            )

            if (prefs.smsSyncEnabled) {
                saveLastCounts(
                    PimType.sms,
                    prefs,
                    SmsTools.getAllSmsCount(context),
                    deviceInfo?.dataOnServer?.smsCount ?: 0
                )
            }

            if (prefs.callLogSyncEnabled) {
                saveLastCounts(
                    PimType.phonecall,
                    prefs,
                    CallLogTools.getAllCallsCount(context),
                    deviceInfo?.dataOnServer?.phoneCallCount ?: 0
                )
            }
        } finally {
            api.close()
        }
    }

    /**
     * Only contact, sms and phonecall are persisted. Any other type is ignored, and each call
     * replaces the previously stored count for its type.
     */
    fun saveLastCounts(pimType: PimType, prefs: Preferences, countOnDevice: Int, countOnServer: Int) {
        val itemsCount = ItemsCount()
        itemsCount.countOnDevice = countOnDevice
        itemsCount.countOnServer = countOnServer
        when (pimType) {
            PimType.contact -> prefs.saveLastContactCount(itemsCount)
            PimType.sms -> prefs.saveLastSmsCount(itemsCount)
            PimType.phonecall -> prefs.saveLastCallsCount(itemsCount)
            else -> {}
        }
    }

    /**
     * Preferences are cleared first, then each sync adapter removes its own stored version info
     * and the media adapter removes all media mappings.
     */
    fun removeAllPreferences(context: Context) {
        val prefs = Preferences(context)

        prefs.removeAutoSyncPreferences()
        prefs.removeAll()

        removeContactsPreferences(context)
        removeSmsPreferences(context)
        removeCallLogPreferences(context)
        removeAllMediaTypesMapping(context)
    }

    fun removeContactsPreferences(context: Context) {
        val adapter = ContactsSyncAdapter(context)
        adapter.deleteVersionsInfo()
    }

    fun removeSmsPreferences(context: Context) {
        val adapter = SmsSyncAdapter(context)
        adapter.deleteVersionsInfo()
    }

    fun removeCallLogPreferences(context: Context) {
        val adapter = CallLogSyncAdapter(context)
        adapter.deleteVersionsInfo()
    }

    fun removeAllMediaTypesMapping(context: Context) {
        val adapter = MediaSyncAdapter(context)
        adapter.deleteAllMediaMappings()
    }

    /**
     * A null info does nothing. A null premiumUntil is stored as an empty string, and the
     * notifications are stored as they come.
     */
    fun saveSomeServerDeviceInfo(info: RestFullServerDeviceInfo?, prefs: Preferences) {
        info?.let {
            val emailInfo = EmailInfo()
            emailInfo.email = it.email
            emailInfo.emailConfirmed = it.emailConfirmed
            prefs.putEmailInfo(emailInfo)
            prefs.putPremiumUntil(it.premiumUntil ?: "")
            prefs.putNotifications(it.notifications)
        }
    }

    /**
     * Moves media limits from the old integer preferences to the string ones, where -1 means there
     * is nothing left to convert. Each old value is mapped through resolveLimit and then reset to
     * -1, so it is converted only once. Example: an old data limit of 300 is stored as "25".
     */
    fun convertOldIntLimit(prefs: Preferences) {
        val oldDataLimit = prefs.mediaOldIntSyncDataLimit
        val oldWifiLimit = prefs.mediaOldIntSyncWifiLimit

        Log.i(Tools.LOG_TAG, "convertOldIntLimit: " +
                "oldDataLimit = $oldDataLimit / oldWifiLimit = $oldWifiLimit")

        if (oldDataLimit != -1) {
            val newDataLimit = resolveLimit(oldDataLimit)
            prefs.mediaSyncDataLimit = newDataLimit.toString()
            prefs.mediaOldIntSyncDataLimit = -1
            Log.i(Tools.LOG_TAG, "convertOldIntLimit: newDataLimit = $newDataLimit")
        }
        if (oldWifiLimit != -1) {
            val newWifiLimit = resolveLimit(oldWifiLimit)
            prefs.mediaSyncWifiLimit = newWifiLimit.toString()
            prefs.mediaOldIntSyncWifiLimit = -1
            Log.i(Tools.LOG_TAG, "convertOldIntLimit: newWifiLimit = $newWifiLimit")
        }
    }

    /**
     * Returns a wake-lock timeout in milliseconds, built from ten-minute slices. twoWay and
     * twoWaySlow add the client items, the server items, the client media when totalMedia is above
     * 0, and the server media when restoring is on. fromClient adds only the client items and
     * fromServer only the server items. Any other way gets a single slice. Example: twoWay with
     * 800 client items, 800 server items and no media gives 10 + 10 minutes = 1,200,000 ms.
     */
    fun setTimeoutToWakeLock(
        syncWay: SyncWay,
        prefs: Preferences,
        accounts: ArrayList<AccountInfoWithMeta>,
        totalMedia: Long?
    ): Long {
        val wakelockTime = Ref.LongRef()

        // One slice is 10 × 60,000 ms = 600,000 ms, which is ten minutes.
        val dividedWakelockTime = 10 * (60 * 1000).toLong()

        when (syncWay) {
            SyncWay.twoWay, SyncWay.twoWaySlow -> {

                addClientContactsAndSmsTimeout(accounts, wakelockTime, dividedWakelockTime)

                addServerContactsAndSmsTimeout(wakelockTime, prefs, dividedWakelockTime)

                if (totalMedia != null && totalMedia > 0) {
                    addClientMediaTimeout(wakelockTime, totalMedia, dividedWakelockTime)
                }

                if (prefs.mediaSyncRestoring) {
                    addServerMediaTimeout(wakelockTime, prefs, dividedWakelockTime)
                }
            }

            SyncWay.fromClient -> {
                addClientContactsAndSmsTimeout(accounts, wakelockTime, dividedWakelockTime)
            }
            SyncWay.fromServer -> {

                addServerContactsAndSmsTimeout(wakelockTime, prefs, dividedWakelockTime)
            }
            else -> {
                // This branch assigns the value and does not add to it. The other branches start
                // from the LongRef default of 0.
                wakelockTime.element = dividedWakelockTime
            }
        }
        return wakelockTime.element
    }

    /**
     * Maps an item count to a number of slices. For example, 7000 items fall in 5001..10000 and
     * give 5 slices (50 minutes). A total above 50000, or a negative total, falls to the else
     * branch and gives 15 slices.
     */
    private fun getContactsAndSmsTimeout(dividedWakelockTime: Long, totalItems: Int) = dividedWakelockTime * when (totalItems) {
        in 0..1000 -> 1
        in 1001..5000 -> 2
        in 5001..10000 -> 5
        in 10001..50000 -> 10
        else -> 15
    }

    /**
     * Maps whole megabytes to slices. For example, 3000 MB falls in 2501..5000 and gives 10 slices
     * (100 minutes), and anything above 10000 MB gives 25.
     */
    private fun getMediaTimeout(dividedWakelockTime: Long, totalMediaMBRounded: Long) = dividedWakelockTime * when (totalMediaMBRounded) {
        in 0L..500L -> 1
        in 501L..1000L -> 2
        in 1001L..2500L -> 5
        in 2501L..5000L -> 10
        in 5001L..10000L -> 20
        else -> 25
    }

    /**
     * A plain whole number is returned as it is. Otherwise the text is cut at the first comma, or
     * at the first dot when there is no comma, for example "1234.56" becomes 1234 and "12,7"
     * becomes 12. Text with neither separator makes substring throw, and the add* callers turn
     * that into their fallback.
     */
    private fun roundMBytes(totalMediaMB: String): Long {
        val rounded = totalMediaMB.toLongOrNull()
        return if (rounded == null) {
            val separator = if (!totalMediaMB.contains(",")) "." else ","
            val index = totalMediaMB.indexOf(separator)
            val subString = totalMediaMB.substring(0, index)
            rounded ?: subString.toLong()
        } else rounded
    }

    /**
     * Quotes the text as a regex literal with Regex.escape, so "a--b" becomes "\Qa-.-b\E" after
     * "--" is replaced by "-.-". A null input, or any exception, returns the literal text "NULL".
     */
    fun escapeChars(input: String?): String {
        if (input != null) {
            try {
                var output = Regex.escape(input)
                if (output.contains("--")) {
                    output = output.replace("--", "-.-")
                }
                return output
            } catch (e: Exception) {
            }
        }
        return "NULL"
    }

    /**
     * From API 24 the first locale of the configuration's list is used. Older releases only expose
     * the single locale field.
     */
    fun getLocale(context: Context): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            context.resources.configuration.locales.get(0)
        else context.resources.configuration.locale
    }

    /**
     * A trailing ".0" is removed, so 5.0 becomes "5". Only when the locale string is exactly
     * "cs_CZ" is the dot replaced by a comma, so 2.5 becomes "2,5" there and stays "2.5"
     * elsewhere.
     */
    fun editAmount(context: Context, amount: Double): String {
        val locale = getLocale(context)
        var output = amount.toString()
        if (output.endsWith(".0")) {
            output = output.substring(0, output.indexOf(".0"))
        }
        if (output.contains(".") && locale.toString() == "cs_CZ")
            output = output.replace(".", ",")

        return output
    }

    /**
     * The raw limit is normalised first. 0 shows the "disabled" label, 1010 the "no limit" label,
     * and any other value its megabytes, for example 50 becomes "50MB".
     */
    fun editLimitToShow(context: Context, rawLimit: Any): String {

        val newLimit = resolveLimit(rawLimit)

        return when (newLimit) {
            0 -> context.getString(R.string.mediaSync_label_disabled)
            1010 -> context.getString(R.string.mediaSync_label_noLimit)
            else -> "${newLimit}MB"
        }
    }

    /**
     * An Int is placed into fixed steps: 0 stays 0, and 1..1000 maps in bands of 125 to 5, 10, 25,
     * 50, 100, 250, 500 or 1000. For example, 300 becomes 25, 1005 becomes 1010, and 2000 is
     * returned unchanged. A String is parsed with toInt, which throws NumberFormatException on
     * non-numeric text. Any other type goes through a cast to Int, which throws ClassCastException
     * for non-integers.
     */
    fun resolveLimit(rawLimit: Any): Int {
        return when (rawLimit) {
            is Int -> {
                when (rawLimit) {
                    0 -> 0
                    in 1..125 -> 5
                    in 126..250 -> 10
                    in 251..375 -> 25
                    in 376..500 -> 50
                    in 501..625 -> 100
                    in 626..750 -> 250
                    in 751..875 -> 500
                    in 876..1000 -> 1000
                    in 1001..1011 -> 1010
                    else -> rawLimit
                }
            }
            is String -> {
                if (rawLimit == "1010") 1010 else rawLimit.toInt()
            }
            else -> rawLimit as Int
        }
    }

    /**
     * The FCM message is serialised to JSON and stored in a new Preferences instance, replacing
     * any stored message.
     */
    fun saveFCMNotificationForDialog(context: Context, fcmMessage: FcmMessage) {
        Preferences(context)
            .putFcmMessageJSON(GsonTools.createJsonFromSimplyData(fcmMessage))
    }

    /**
     * The local part is one or more runs of word characters and the listed symbols, joined by
     * single dots, so a leading, trailing or doubled dot fails. The domain needs at least one
     * dot-terminated label followed by a top-level part of 2 to 6 letters, so a bare host without
     * a dot is rejected.
     */
    fun checkEmail(email: String): Boolean {
        val pattern = Regex(
            "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@" +
                    "(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$"
        )
        return pattern.matches(email)
    }

    /**
     * The value is tagged with its source. If reading the installation id throws, a fixed tagged
     * placeholder is returned instead.
     */
    fun getDeviceIdText(prefs: Preferences): String {
        return try {
            "[firebaseInstanceId]:${prefs.firebaseInstallationId}"
        } catch (e: Exception) {
            "[deviceId]:null"
        }
    }

    /**
     * The constructor arguments are positional: a combined model string, the "manufacturer model"
     * name, the tagged id from getDeviceIdText, manufacturer and brand, a release string built
     * from Build fields, the version code as text, and the stored push token.
     */
    fun getDeviceInfo(context: Context, prefs: Preferences): RestDeviceInfo {
        val versionInfo = getVersionInfo(context)

        // Java constructor: model, name, uuid, manufacturer, version, appVersion, token
        return RestDeviceInfo(
            "${Build.MODEL}: ${Build.PRODUCT}/${Build.DEVICE}" +
                    " (${Build.HARDWARE}/${Build.BOARD})",
            getFriendlyDeviceName(),
            getDeviceIdText(prefs),
            Build.MANUFACTURER + "/" + Build.BRAND,
            "Android ${Build.VERSION.RELEASE} (${Build.VERSION.CODENAME}) ${Build.ID}" +
                    " (${Build.RADIO}/${Build.BOOTLOADER})",
            versionInfo.code.toString(),
            prefs.firebaseToken
        )
    }

    /**
     * versionCode is the deprecated integer form. The third argument is true when the version name
     * ends with "rc", and also when the version name is null.
     */
    fun getVersionInfo(context: Context): AndroidVersionInfo {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val versionName = packageInfo.versionName
        val versionCode = packageInfo.versionCode
        return AndroidVersionInfo(
            versionName ?: "", versionCode, versionName?.endsWith("rc") ?: true,
        )
    }

    fun getFriendlyDeviceName(): String {
        return String.format("%s %s", Build.MANUFACTURER, Build.MODEL)
    }

    /**
     * Produces one comma-separated line of device fields for the feedback body, followed by the
     * localized feedback text.
     */
    fun writeEncodedDeviceInfo(context: Context, deviceInfo: RestDeviceInfo): String {
        val feedbackText =
            (context.getString(R.string.feedback_text))
        return "Manufacturer: ${deviceInfo.manufacturer}, " +
                "Name: ${deviceInfo.name}, " +
                "Model: ${deviceInfo.model}, " +
                "Uuid ${deviceInfo.uuid}, " +
                "Android version: ${deviceInfo.version}, " +
                "App version: ${deviceInfo.appVersion}, " + feedbackText
    }

    /**
     * When device debugging is enabled, the log file in the public Documents folder is scanned
     * first. The scan callback receives a content Uri for the file and only then sends a mail
     * through the ACTION_SEND chooser, with the file attached and read access granted. Without the
     * flag, a mailto URI with encoded subject and body is opened instead. Any exception is printed
     * and swallowed, so no error reaches the caller.
     */
    fun sendFeedback(context: Activity) {
        try {
            val prefs = Preferences(context)
            val username = prefs.username
            val deviceInfo = getDeviceInfo(context, prefs)

            val emailAddress = "support@vendor.example"
            val subject =
                "${context.getString(R.string.app_name)} feedback from user '$username'"
            val text = writeEncodedDeviceInfo(context, deviceInfo)

            if (prefs.featureDeviceDebuggingEnabled) {

                val externalDirectory = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                val externalFilePath = File(externalDirectory, "pellera_log.txt")
                MediaScannerConnection.scanFile(
                    context, arrayOf<String>(externalFilePath.absolutePath), null,
                    object : MediaScannerConnection.OnScanCompletedListener {
                        override fun onScanCompleted(path: String?, uri: Uri?) {
                            val emailIntent = Intent(Intent.ACTION_SEND)
                            emailIntent.type = "text/plain"
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                            emailIntent.putExtra(Intent.EXTRA_TEXT, text)
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context.startActivity(
                                Intent.createChooser(
                                    emailIntent,
                                    context.getString(
                                        R.string.navBar_feedback
                                    )
                                )
                            )
                        }
                    }
                )
            } else {

                val mailto = "mailto:$emailAddress?&subject=${Uri.encode(subject)}&" +
                        "body=${Uri.encode(text)}"
                val uri = Uri.parse(mailto)
                val emailIntent = Intent(Intent.ACTION_VIEW)
                emailIntent.data = uri
                context.startActivity(emailIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the page in a browser. If no activity can handle the intent, a dialog tells the user
     * that no browser is installed, and its OK button only dismisses it.
     */
    fun openShowMoreInfoUrl(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = Uri.parse("https://www.vendor.example/")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {

            val title = context.getString(R.string.error_browser_notInstalled_title)
            val message = context.getString(R.string.error_browser_notInstalled_text)

            val dialog = CustomDialog(context, title, message, false, "")
            dialog.setPositiveButton(context.getString(android.R.string.ok)) {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Uses the same browser-or-dialog flow as openShowMoreInfoUrl, only with a different page.
     */
    fun openDuplicityManagerUrl(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = Uri.parse("https://www.vendor.example/duplicates/")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {

            val title = context.getString(R.string.error_browser_notInstalled_title)
            val message = context.getString(R.string.error_browser_notInstalled_text)

            val dialog = CustomDialog(context, title, message, false, "")
            dialog.setPositiveButton(context.getString(android.R.string.ok)) {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    fun openTermsOfUse(context: Context) {
        openLink(context, "https://www.vendor.example/pages_plain/terms_of_service")
    }

    fun openPrivacyPolicy(context: Context) {
        openLink(context, "https://www.vendor.example/pages_plain/privacy_policy")
    }

    /**
     * Unlike the two methods above, this one catches nothing, so a missing handler raises
     * ActivityNotFoundException in the caller.
     */
    fun openLink(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)

        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }

    /**
     * Opens the store's web URL for this app's own package, which the store app or a browser can
     * handle.
     */
    fun openGooglePlayStore(context: Context) {
        val applicationPackageName = context.packageName
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$applicationPackageName")
            )
        )
    }

    /**
     * Every throwable is printed. IOException and its subclasses, including the socket, SSL and
     * unknown-host cases, and the app's connection and server API exceptions stop there. All
     * others go to ACRA as a silent report, together with the optional account value and the extra
     * key/value pairs as custom data.
     */
    fun reportException(
        e: Throwable, contextManager: String?, extras: Array<Pair<String, String>>?
    ) {

        e.printStackTrace()

        if (e is SocketException ||
            e is SocketTimeoutException ||
            e is SSLException ||
            e is UnknownHostException ||
            e is IOException ||
            e is ConnectionException ||
            e is ServerApiException
        ) return

        val reporter = ACRA.errorReporter
        contextManager?.let {
            reporter.putCustomData("PelleRaAccount", contextManager)
        }
        if (extras != null) {
            for (extra in extras) {
                reporter.putCustomData(extra.first, extra.second)
            }
        }
        reporter.handleSilentException(e)
    }

    /**
     * Turns low-level failures into a PlatformException with a localized message and the original
     * as cause. Storage and IO errors get the storage text, while SQL and batch-apply errors get
     * the SQL text. ServerApiException and any other throwable are returned unchanged.
     */
    fun handleException(context: Context, e: Throwable): Throwable {
        val throwable = when (e) {
            is ServerApiException -> e
            is StorageException -> PlatformException(
                context.getString(R.string.sync_error_storage), e
            )
            is SQLException -> PlatformException(
                context.getString(R.string.sync_error_sql), e
            )
            is OperationApplicationException -> {
                PlatformException(
                    context.getString(R.string.sync_error_sql), e
                )
            }
            is IOException -> PlatformException(
                context.getString(R.string.sync_error_storage), e
            )
            else -> e
        }
        return throwable
    }

    /**
     * Opens the contacts list in whatever app handles it. If starting it fails, the failure is
     * ignored and nothing is shown.
     */
    fun showContacts(context: Context) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = ContactsContract.Contacts.CONTENT_URI
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    fun signOut(context: Activity) {
        GoogleSignInFeature(context).signOut()
        // Auto sync and the alarms are stopped while preferences still exist, before
        // removeAllPreferences wipes them. disableAutoSync arms the changes check, so the
        // alarms are cancelled after it.
        val prefs = Preferences(context)
        SyncTools.disableAutoSync(context, prefs)
        with(ClientChangesChecker) {
            cancelSyncNotPerformedCheckerAlarm(context)
            cancelChangesCheckAlarm(context)
            cancelStorageCheckerAlarm(context)
            cancelMediaSyncCheckerAlarm(context)
        }
        removeAllPreferences(context)
        BrandingLogo.deleteCachedLogo(context)
        val intent = Intent(context, Activities.welcomeActivity)
        // CLEAR_TOP removes activities above the welcome activity if it is already in the task,
        // and finishing the current activity stops the back key from returning to the signed-out
        // screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
        context.finish()
    }

    /**
     * Each stored limit can only shrink. When earlier limits exist, each new field is capped at
     * the earlier value, so a stored 500 with a new 1000 keeps 500, while a new 300 replaces it.
     * Without stored limits the new ones are saved as they are, and a null limits argument saves
     * nothing.
     */
    fun saveUserLimits(limits: Limits?, prefs: Preferences) {
        val finalLimits = Limits()

        val oldUserLimitsJson = prefs.userLimitsJson
        val oldUserLimits = GsonTools.getUserLimitsFromJson(oldUserLimitsJson)
        if (oldUserLimits != null && limits != null) {
            with(finalLimits) {
                contactCount =
                    if (limits.contactCount > oldUserLimits.contactCount) oldUserLimits.contactCount
                    else limits.contactCount
                smsCount =
                    if (limits.smsCount > oldUserLimits.smsCount) oldUserLimits.smsCount
                    else limits.smsCount
                deviceCount =
                    if (limits.deviceCount > oldUserLimits.deviceCount) oldUserLimits.deviceCount
                    else limits.deviceCount
                taskCount =
                    if (limits.taskCount > oldUserLimits.taskCount) oldUserLimits.taskCount
                    else limits.taskCount
                eventCount =
                    if (limits.eventCount > oldUserLimits.eventCount) oldUserLimits.eventCount
                    else limits.eventCount
                noteCount =
                    if (limits.noteCount > oldUserLimits.noteCount) oldUserLimits.noteCount
                    else limits.noteCount
            }
        } else if (limits == null) return else with(finalLimits) {
            contactCount = limits.contactCount
            smsCount = limits.smsCount
            deviceCount = limits.deviceCount
            taskCount = limits.taskCount
            eventCount = limits.eventCount
            noteCount = limits.noteCount
        }
        prefs.putUserLimitsJson(GsonTools.createJsonFromUserLimits(finalLimits))
    }

    /**
     * Each call builds a new RestApi with fresh Preferences, so every caller owns the instance and
     * must close it, as getChangesFromServer and saveLastItemsCounts do in their finally blocks.
     */
    fun createRestApi(context: Context): RestApi {
        val apiContext = RestApiContext(context, Preferences(context))
        return RestApi(apiContext)
    }

    /**
     * Folders whose name occurs more than once in the list are shown through setMediaFolderLabel
     * with both name and path, so two "Camera" folders stay distinguishable. Unique names are
     * shown as they are. A null list yields an empty string.
     */
    fun getFolderListText(folders: List<MediaFolder>?): String {
        val result = StringBuilder()
        if (folders != null) {
            folders.forEachIndexed { position, folder ->
                val nameExists = folders.filter { it.name == folder.name }.size > 1
                if (nameExists) {
                    val folderInfo = Pair(folder.name, folder.path)
                    result.append(MediaTools.setMediaFolderLabel(folderInfo))
                } else result.append(folder.name)
                if (position + 1 != folders.size)
                    result.append(", ")
            }
        }
        return result.toString()
    }

    /**
     * Formats the millisecond value as 24-hour "HH:mm" in the device's default time zone.
     * DateFormat.format accepts the Long because it treats a Number as epoch milliseconds.
     */
    fun getCurrentTime(systemTimeMS: Long): String {
        val sdfDate = SimpleDateFormat("HH:mm")
        sdfDate.timeZone = TimeZone.getDefault()
        return sdfDate.format(systemTimeMS)
    }

    /**
     * These getters return the private request codes. A caller that reuses them when matching
     * results gets the same values that were sent.
     */
    fun getREQUEST_CODE_SMS_ROLE(): Int {
        return REQUEST_CODE_SMS_ROLE
    }

    fun getSYNC_REQUEST_CODE(): Int {
        return SYNC_REQUEST_CODE
    }
}
