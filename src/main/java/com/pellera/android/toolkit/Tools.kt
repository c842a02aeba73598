/*
 * Gathers helpers for the sync app: chunked content-provider batches, date parsing and formatting
 * in fixed patterns, detection of mass deletions that can start warning screens, counting of sync
 * modifications into summaries and user texts, notification pending intents, storage queries, HTML
 * and URL conversion, and SQL selection building. The date helpers reuse SimpleDateFormat
 * instances held by the object, so a zone set on one of them affects every later call that uses
 * that instance. The deletion path runs in order: a detect function yields a two-element
 * device/server flag array, processLotOfItemsDeleted turns it into warning activities, and the
 * resolve functions continue to media or roaming checks only when no warning was started. The
 * summary helpers count created, updated and deleted items per PIM type, and
 * computeChangesFromSummary, parseChangesToString and getRefusedMediaCount read those counts back.
 */
package com.pellera.android.toolkit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.OperationApplicationException
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.Html
import android.text.SpannedString
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.pellera.android.R
import com.pellera.android.api.contacts.ContactsTools
import com.pellera.android.api.media.MediaTools
import com.pellera.android.api.sms.SmsTools
import com.pellera.android.app.Changes
import com.pellera.android.app.ChangesInfo
import com.pellera.android.app.FcmMessage
import com.pellera.android.app.MediaFile
import com.pellera.android.app.MediaFileSyncSummary
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.Modification
import com.pellera.android.app.ModificationResult
import com.pellera.android.app.ModificationType
import com.pellera.android.app.NoPermissionException
import com.pellera.android.app.PimType
import com.pellera.android.app.PlatformException
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestSyncResultAdvanced
import com.pellera.android.app.SyncRawSummary
import com.pellera.android.app.SyncSummary
import com.pellera.android.app.SyncWay
import com.pellera.android.app.activity.Activities
import com.pellera.android.app.activity.LoginActivity
import com.pellera.android.app.activity.PasswordResetActivity
import com.pellera.android.app.activity.RegistrationActivity
import com.pellera.android.wizard.AuthorizationActivity
import com.pellera.android.wizard.GDPRActivity
import com.pellera.android.wizard.SelectAccountsActivity
import com.pellera.android.wizard.SelectMediaActivity
import com.pellera.android.wizard.SelectMediaFoldersActivity
import com.pellera.android.wizard.SelectOtherMediaActivity
import com.pellera.android.wizard.ThankYouActivity
import com.pellera.android.wizard.WizardActivity
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Collection of static helper functions
 */
object Tools {

    //region Constants

    val LOG_TAG = "PelleRa"
    val GOOGLE_SIGN_IN_REQUEST_CODE = 33555
    val REQUEST_CHECK_SETTINGS = 10
    val REQUEST_CODE_ASK_PERMISSIONS = 3333
    val SYNC_REQUEST_CODE = 5000
    val GO_TO_WIFI_SETTINGS = 19845
    val WIFI_MODE_FULL_HIGH_PERF = 3

    //endregion

    //region General

    // no retries are performed; the given value is returned as is
    fun <T> retry(times: Int, value: T, computeRetries: (attempt: Int, error: Throwable) -> Long): T {
        return value
    }

    /**
     * Maps failures to the app's exceptions: storage, SQL and internal errors become
     * PlatformException with a localized message, and OperationApplicationException becomes
     * NoPermissionException for the authority. Chunks are applied one after another, so chunks
     * applied before a failing one are not undone here.
     */
    @Throws(NoPermissionException::class, PlatformException::class)
    fun applyBatchChunked(chunkSize: Int, context: Context, resolver: ContentResolver, authority: String, operations: Array<ContentProviderOperation>): Array<ContentProviderResult> {
        // Results from every chunk are appended in the same order as the operations, so index i of
        // the returned array still matches operations[i] across chunk borders.
        var results = emptyArray<ContentProviderResult>()

        // Step equals size and partial windows are kept, so the chunks do not overlap and the last
        // one may be shorter: 250 operations with chunkSize 100 give chunks of 100, 100 and 50.
        for (chunk in operations.asSequence().windowed(chunkSize, chunkSize, true)) {
            try {
                val batchResults = resolver.applyBatch(authority, chunk as ArrayList<ContentProviderOperation>)
                // A null result is treated as a storage failure and raised as PlatformException
                // with an OperationApplicationException cause naming the authority and chunk size.
                if (batchResults == null) {
                    throw PlatformException(context.getString(R.string.sync_error_storage),
                            OperationApplicationException(String.format("resolver.applyBatch returns null for authority '%s' with %d operations", authority, chunk.size)))
                }
                results += batchResults
            } catch (e: UnsupportedOperationException) {
                throw PlatformException(context.getString(R.string.sync_error_storage), e)
            } catch (e: SQLiteException) {
                throw PlatformException(context.getString(R.string.sync_error_sql), e)
            } catch (e: OperationApplicationException) {
                // The original exception is not passed on here; callers only learn which authority
                // failed.
                throw NoPermissionException(authority)
            } catch (e: IllegalStateException) {
                throw PlatformException(context.getString(R.string.sync_error_storage), e)
            } catch (e: Exception) {
                // Placed last because it catches anything the narrower clauses above did not,
                // including the PlatformException thrown for a null result, which is wrapped again
                // with the internal message.
                throw PlatformException(context.getString(R.string.sync_error_internal_message), e)
            }
        }

        return results
    }

    /**
     * Builds a text about newly found media folders. The word form is chosen by count: more than
     * one folder takes the plural strings, while one or zero folders take the singular ones. That
     * word is both prefixed and passed into the template, and the result is then wrapped in either
     * the "added" or the "ignored" message depending on addNewFoldersToBackup.
     */
    @SuppressLint("StringFormatInvalid")
    fun getNewFolderText(context: Context, prefs: Preferences, newFolders: List<MediaFolder>): String {
        var txt = ""
        var languageDependedText:String = ""

        if (newFolders.size > 1) {
            languageDependedText = context.getString(R.string.mediaSync_settings_newFolders_folders_t2)
            txt = languageDependedText + context.getString(R.string.mediaSync_settings_newFolders_folders, languageDependedText)
        } else {
            languageDependedText = context.getString(R.string.mediaSync_settings_newFolders_folders_t1)
            txt = languageDependedText + context.getString(R.string.mediaSync_settings_newFolders_folder, languageDependedText)
        }

        val folders = getFolderListText(newFolders)

        if (prefs.addNewFoldersToBackup)
            txt = context.getString(R.string.mediaSync_settings_newFolders_added, txt, folders)
        else
        {
            // The ignored variant appends a blank line and a prompt asking to add the folders,
            // which reuses the same word-form text.
            txt = context.getString(R.string.mediaSync_settings_newFolders_ignored, txt, folders) + "\n\n" + context.getString(R.string.mediaSync_settings_newFolders_add, txt)
        }

        return txt
    }

    /**
     * Joins folder names with ", "; a folder without a name contributes an empty entry, and a null
     * list gives "".
     */
    private fun getFolderListText(list: List<MediaFolder>?) : String {
        if (list != null)
        {
            val folderList = list
            return folderList.joinToString(", ", transform = { it.name ?: "" })
        }

        return ""
    }

    /**
     * Builds the tail of a sentence listing enabled backup items; the separator before each part
     * depends on what follows it. Examples: SMS only gives " " plus smsText; SMS and photos give
     * ", " plus the SMS tile text, then " " plus the media text; nothing enabled gives "".
     */
    fun getItemsToBackupText(context: Context, prefs: Preferences): String {
        val builder = StringBuilder()

        if (prefs.smsSyncEnabled) {
            if (!prefs.callLogSyncEnabled && !prefs.photosSyncEnabled && !prefs.videosSyncEnabled)
                builder.append(" " + context.getString(R.string.smsText))
            else
                builder.append(", " + context.getString(R.string.tile_sms))
        }

        // The call-log part takes the "and calls" wording only when it is the last listed item,
        // which happens when neither photos nor videos are enabled.
        if (prefs.callLogSyncEnabled) {
            if (!prefs.photosSyncEnabled && !prefs.videosSyncEnabled)
                builder.append(" " + context.getString(R.string.wizard_thankYou_and_calls))
            else
                builder.append(", " + context.getString(R.string.wizard_thankYou_calls))
        }

        // Photos and videos share one media phrase, so enabling both still appends it once.
        if (prefs.photosSyncEnabled || prefs.videosSyncEnabled) {
            builder.append(" " + context.getString(R.string.wizard_thankYou_backup_media))
        }

        return builder.toString()
    }

    fun getUserAgent(context: Context): String {
        // Gives "PelleRaDroid " followed by the version code.
        return "PelleRaDroid " + AppTools.getVersionInfo(context).code
    }

    //endregion

    //region Date - iso8601

    private val iso8601Format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Formats with the pattern yyyy-MM-dd HH:mm:ss in the device default time zone, because no
     * zone is set on iso8601Format.
     */
    fun dateToIso(date: Date): String = iso8601Format.format(date)

    /**
     * Reverses dateToIso with the same shared format; input not matching the pattern throws
     * ParseException.
     */
    @Throws(ParseException::class)
    fun dateFromIso(isoDate: String): Date {
        val date = iso8601Format.parse(isoDate)
        return date
    }

    /**
     * Matches timestamps of the form yyyy-MM-ddTHH:mm:ss without zone information, so they are
     * read in the device default zone.
     */
    private val headerFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    /**
     * Returns null for null or empty input, and otherwise throws ParseException when the text does
     * not match headerFormat.
     */
    @Throws(ParseException::class)
    fun parseHeaderDate(date: String?): Date? {
        if (date == null || date == "")
            return null

        return headerFormat.parse(date)
    }

    //endregion

    //region Date - api

    private val dateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Reads compact UTC timestamps such as yyyyMMddTHHmmssZ; the trailing Z is a literal, and UTC
     * comes from the zone set on dateFormat.
     */
    @Throws(ParseException::class)
    fun parseDate(date: String?): Date? {
        if (date == null || date == "")
            return null

        return dateFormat.parse(date)
    }

    /**
     * Parses only the leading yyyyMMdd and the literal T. DateFormat.parse(String) ignores
     * trailing text, so a full compact timestamp yields midnight of that day in the default zone.
     * Any failure gives null instead of an exception.
     */
    fun editDate(date: String) : Date? {

        return try {
            val dateFormat = SimpleDateFormat("yyyyMMdd'T'", Locale.US)
            val edDate = dateFormat.parse(date)
            edDate
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Null gives "" rather than throwing, which keeps it symmetric with parseDate returning null
     * for empty input.
     */
    fun formatDate(date: Date?): String {
        if (date == null)
            return ""

        return dateFormat.format(date)
    }

    /**
     * Minute-precision stamp in the default zone, with an underscore between date and time so it
     * can be used inside a file or backup name.
     */
    private val backupNameFormat = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)

    fun formatDateForBackupName(timestamp: Long): String {
        return backupNameFormat.format(timestamp)
    }

    fun formatDateFromLong(date: Long): String {
        // This sets the zone on the shared dateFormat, which parseDate and formatDate already
        // use in UTC.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC");
        return dateFormat.format(date)
    }

    /**
     * A 10-digit value is taken as seconds and scaled to milliseconds; any other length is taken
     * as milliseconds. Example: 1700000000 has 10 digits and is formatted as 1700000000000 ms,
     * while a 13-digit value is used as is.
     */
    fun formatISO8601DateFromLong(date: Long): String {
        if(date.toString().length == 10)
        return iso8601Format.format(date * 1000)
        else
            return iso8601Format.format(date)
    }

    //endregion

    //region Date - premium valid until

    private val premiumUntilDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    /**
     * Parses day-precision dates in the default zone; empty or null gives null, and malformed text
     * throws ParseException even though the signature declares nothing.
     */
    fun parsePremiumUntilDate(date: String?): Date? {
        if (date == null || date == "")
            return null

        return premiumUntilDateFormat.parse(date)
    }

    //endregion

    //region Date - android

    private val androidFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Formats as yyyy-MM-dd in the default zone; dateFromAndroid reads this form back.
     */
    fun dateToAndroid(date: Date): String = androidFormat.format(date)

    /**
     * Null, or text not shaped exactly as four, two and two digits joined by dashes, returns null
     * before any parsing. Only text of that shape reaches androidFormat. The later fallbacks
     * rethrow the first ParseException when they fail too, so the caller sees the yyyy-MM-dd error
     * rather than a NumberFormatException.
     */
    @Throws(ParseException::class)
    fun dateFromAndroid(androidDate: String?): Date? {
        if (androidDate == null)
            return null

        if (!"\\d{4}-\\d{2}-\\d{2}".toRegex().matches(androidDate))
            return null

        return try {
            androidFormat.parse(androidDate)
        } catch (e: ParseException) {
            try {
                dateFromIso(androidDate)
            }
            catch (isoError: ParseException) {
                try {
                    Date(androidDate.toLong())
                } catch (numberError: NumberFormatException) {
                    throw e
                }
            }
        }
    }

    //endregion

    //region Date - other

    fun getDateFromLong(context: Context, date: Long): String {

        // Czech locales get numeric dd.MM.yyyy; every other locale gets an English day,
        // abbreviated month and year, regardless of the device language. The match compares
        // Locale.toString() exactly with cs_CZ, so a bare cs locale falls into the English branch.
        val locale = AppTools.getLocale(context)
        var addDate: SimpleDateFormat
        if (locale.toString().equals("cs_CZ"))
            addDate = SimpleDateFormat("dd.MM.yyyy", locale)
        else
            addDate = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)

        return addDate.format(date)
    }

    /**
     * A new formatter is created on each call, so these time helpers share no state with the
     * object's other formats. Both use the device default locale and zone.
     */
    fun getCurrentTime(time: Long): String {
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getDefault()
        return simpleDateFormat.format(time)
    }

    fun getCurrentTimeWithSeconds(time: Long): String {
        val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        simpleDateFormat.timeZone = TimeZone.getDefault()
        return simpleDateFormat.format(time)
    }

    /**
     * Same locale split as getDateFromLong, with a literal connector word before the time in each
     * language, and an optional seconds field.
     */
    fun getFormattedDateFromLong(context: Context, date: Long, includeSeconds: Boolean): String {

        val locale = AppTools.getLocale(context)
        var addDate: SimpleDateFormat
        if (locale.toString().equals("cs_CZ"))
            addDate = if (includeSeconds) SimpleDateFormat("dd.MM.yyyy 'v' HH:mm:ss", locale) else SimpleDateFormat("dd.MM.yyyy 'v' HH:mm", locale)
        else
            addDate = if (includeSeconds) SimpleDateFormat("dd MMM yyyy 'at' HH:mm:ss", Locale.ENGLISH) else SimpleDateFormat("dd MMM yyyy 'at' HH:mm", Locale.ENGLISH)

        addDate.timeZone = TimeZone.getDefault()
        return addDate.format(date)
    }

    /**
     * Shares premiumUntilDateFormat, so the output is yyyyMMdd in the default zone and
     * parsePremiumUntilDate can read it back.
     */
    fun formatTodayFromLong(date: Long): String {
        return premiumUntilDateFormat.format(date)
    }

    //endregion

    //region Percentage progress

    fun countDiffInPercentages(historyCount: Int, currentCount: Int): Double {
        // Gives the relative drop from history to current as a percentage; a growth gives a
        // negative value. Example: history 100, current 15 gives 85.0. With history 0, the double
        // division gives NaN when current is 0 and negative infinity when current is positive.
        val subtract = (historyCount - currentCount).toDouble()/historyCount * 100
        return subtract
    }

    fun lotOfItemsDeleted(countOnDeviceFromHistory: Int, currentCountOnDevice: Int): Boolean {
        // returns true when the count dropped by 80 % or more
        val deletePercentage: Double = Tools.countDiffInPercentages(countOnDeviceFromHistory, currentCountOnDevice)

        // This also covers history 0 with a positive current count, where the result is negative
        // infinity.
        if (deletePercentage < 0) {
            // the count grew, nothing is treated as deleted
            return false
        }

        // NaN, from a history of 0 and a current count of 0, fails this comparison and so returns
        // false. Exactly 80 counts: history 10 and current 2 returns true.
        return deletePercentage >= 80
    }

    /**
     * Returns [deletedOnDevice, deletedOnServer] for contacts. Any exception, for example while
     * counting selected contacts, yields null, which processLotOfItemsDeleted treats as nothing to
     * warn about.
     */
    fun detectIfLotOfContactsDeleted(context: Context, currentCountOnServer: Int, prefs: Preferences): Array<Boolean>? {

        try {
            val countHistory = prefs.lastContactCount
            val currentCountOnDevice: Int = ContactsTools.getSelectedContactsCount(context)

            // on device
            val deletedOnDevice: Boolean
            // A stored count of -1 means no earlier count exists, so there is nothing to compare
            // against and no deletion is assumed.
            if (countHistory.countOnDevice != -1) {
                deletedOnDevice = Tools.lotOfItemsDeleted(countHistory.countOnDevice, currentCountOnDevice)
            } else {
                deletedOnDevice = false
            }

            // on server
            val deletedOnServer: Boolean
            if (countHistory.countOnServer != -1) {
                deletedOnServer = Tools.lotOfItemsDeleted(countHistory.countOnServer, currentCountOnServer)
            } else {
                deletedOnServer = false
            }

            return arrayOf(deletedOnDevice, deletedOnServer)

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Same two-flag result as the contacts variant, but without a try/catch: exceptions from
     * counting SMS on the device reach the caller instead of turning into null.
     */
    fun detectIfLotOfSmsDeleted(context: Context, currentCountOnServer: Int, prefs: Preferences): Array<Boolean>? {

        val countHistory = prefs.lastSmsCount
        val currentCountOnDevice: Int = SmsTools.getAllSmsCount(context)

        // on device
        val deletedOnDevice: Boolean
        if (countHistory.countOnDevice != -1) {
            deletedOnDevice = Tools.lotOfItemsDeleted(countHistory.countOnDevice, currentCountOnDevice)
        } else {
            deletedOnDevice = false
        }

        // on server
        val deletedOnServer: Boolean
        if (countHistory.countOnServer != -1) {
            deletedOnServer = Tools.lotOfItemsDeleted(countHistory.countOnServer, currentCountOnServer)
        } else {
            deletedOnServer = false
        }

        return arrayOf(deletedOnDevice, deletedOnServer)
    }

    // true when a warning screen was started: it goes on with the sync only by its own buttons
    fun processLotOfItemsDeleted(context: Context, detectResult: Array<Boolean>?, isSmsDetection: Boolean, syncWay: SyncWay): Boolean {

        // Expects the two-element [device, server] array built by the detect functions.
        if (detectResult == null) {
            return false
        }

        val deletedOnDevice: Boolean = detectResult[0]
        val deletedOnServer: Boolean = detectResult[1]

        // warn about items deleted on the device
        if (syncWay != SyncWay.fromServer && deletedOnDevice) {
            // Skipped when syncing from the server only. Both warning screens can be started in
            // one call when both flags hold.
            val deleteWarningDeviceActivity = Intent(context, Activities.deleteWarningDeviceActivity)
            deleteWarningDeviceActivity.putExtra("pimType",
                    if (isSmsDetection) PimType.sms else PimType.contact
            )
            context.startActivity(deleteWarningDeviceActivity)
        }

        if (deletedOnServer) {
            val deleteWarningServerActivity = Intent(context, Activities.deleteWarningServerActivity)
            deleteWarningServerActivity.putExtra("pimType",
                    if (isSmsDetection) PimType.sms else PimType.contact
            )
            context.startActivity(deleteWarningServerActivity)
        }
        // && binds tighter than ||, so this is true exactly when at least one of the two
        // startActivity branches above ran.
        return syncWay != SyncWay.fromServer && deletedOnDevice || deletedOnServer
    }

    //endregion

    //region Changes

    fun computeChangesFromSummary(summary: RestSyncResultAdvanced?, where: Changes): Int {
        // Null summary counts as zero changes, so callers can pass a missing result directly.
        if (summary == null) return 0
        val items = when (where) {
            Changes.all -> computeClientChanges(summary) + computeServerChanges(summary)
            Changes.client -> computeClientChanges(summary)
            Changes.server -> computeServerChanges(summary)
        }
        return items
    }

    /**
     * Counts created, updated and deleted for contacts, photos and videos, but only created and
     * deleted for SMS and call logs. Every missing part counts as 0. computeServerChanges applies
     * the same rule to the server side.
     */
    private fun computeClientChanges(summary: RestSyncResultAdvanced): Int {
        return (summary.summaryContacts?.client?.created ?: 0) + (summary.summaryContacts?.client?.updated ?: 0) + (summary.summaryContacts?.client?.deleted ?: 0) +
                (summary.summarySms?.client?.created ?: 0) + (summary.summarySms?.client?.deleted ?: 0) +
                (summary.summaryCallLogs?.client?.created ?: 0) + (summary.summaryCallLogs?.client?.deleted ?: 0) +
                (summary.summaryPhotos?.client?.created ?: 0) + (summary.summaryPhotos?.client?.updated ?: 0) + (summary.summaryPhotos?.client?.deleted ?: 0) +
                (summary.summaryVideos?.client?.created ?: 0) + (summary.summaryVideos?.client?.updated ?: 0) + (summary.summaryVideos?.client?.deleted ?: 0)
    }

    private fun computeServerChanges(summary: RestSyncResultAdvanced): Int {
        return (summary.summaryContacts?.server?.created ?: 0) + (summary.summaryContacts?.server?.updated ?: 0) + (summary.summaryContacts?.server?.deleted ?: 0) +
                (summary.summarySms?.server?.created ?: 0) + (summary.summarySms?.server?.deleted ?: 0) +
                (summary.summaryCallLogs?.server?.created ?: 0) + (summary.summaryCallLogs?.server?.deleted ?: 0) +
                (summary.summaryPhotos?.server?.created ?: 0) + (summary.summaryPhotos?.server?.updated ?: 0) + (summary.summaryPhotos?.server?.deleted ?: 0) +
                (summary.summaryVideos?.server?.created ?: 0) + (summary.summaryVideos?.server?.updated ?: 0) + (summary.summaryVideos?.server?.deleted ?: 0)
    }

    /**
     * The integer division first truncates to whole KiB, then divides by 1024 as a double.
     * Example: 1572864 bytes becomes 1536, then 1.5, formatted as "1.5". Digits below one KiB are
     * dropped before the division.
     */
    fun getMediaBytesToMB(bytes: Long) : String {
        val bytesWithoutMetadata = bytes / 1024

        var mbytes = bytesWithoutMetadata.toDouble() / 1024

        return decimalFormat.format(mbytes)
    }

    /**
     * Same truncation to whole KiB, then two further divisions by 1024. Example: 209715200 bytes
     * gives 204800, then 200, then 0.1953125, formatted as "0.2".
     */
    fun getMediaBytesToGB(bytes: Long) : String {
        val bytesWithoutMetadata = bytes / 1024

        var gbytes = bytesWithoutMetadata.toDouble() / 1024

        gbytes = gbytes / 1024

        return decimalFormat.format(gbytes)
    }

    /**
     * Zero gives "0 KB". From 100 MiB (104857600 bytes) upward the value is shown in GB, and
     * anything smaller, including negatives, is shown in MB. So 100 MiB is shown as "0.1 GB"
     * rather than "100 MB".
     */
    fun getMediaBytesToString(bytes: Long) : String {
        if (bytes == 0.toLong()) {
            return bytes.toString() + " KB"
        }

        if (bytes >= (100 * 1024 * 1024)) {
            return getMediaBytesToGB(bytes) + " GB"
        }

        return getMediaBytesToMB(bytes) + " MB"
    }

    /**
     * Lists only client-side changes as localized "count category" items joined by ", ".
     * Categories with zero changes are left out, and an empty string comes back when all are zero.
     * As in computeClientChanges, SMS and calls do not include updates.
     */
    fun parseChangesToString(context: Context, summary: RestSyncResultAdvanced) = StringBuilder().let { builder ->
        val clientContacts = (summary.summaryContacts?.client)?.let { it.created + it.updated + it.deleted } ?: 0
        val clientSms = (summary.summarySms?.client)?.let { it.created + it.deleted } ?: 0
        val clientCalls = (summary.summaryCallLogs?.client)?.let { it.created + it.deleted } ?: 0
        val clientPhotos = (summary.summaryPhotos?.client)?.let { it.created + it.updated + it.deleted } ?: 0
        val clientVideos = (summary.summaryVideos?.client)?.let { it.created + it.updated + it.deleted } ?: 0

        if (clientContacts > 0) builder.append(context.getString(R.string.items_contacts, clientContacts.toString()))
        if (clientSms > 0) {
            // The separator goes in only after something has been written, so the first non-zero
            // category never starts with a comma, whichever it is.
            if (builder.isNotEmpty()) builder.append(", ")
            builder.append(context.getString(R.string.items_sms, clientSms.toString()))
        }
        if (clientCalls > 0) {
            if (builder.isNotEmpty()) builder.append(", ")
            builder.append(context.getString(R.string.items_calls, clientCalls.toString()))
        }
        if (clientPhotos > 0) {
            if (builder.isNotEmpty()) builder.append(", ")
            builder.append(context.getString(R.string.items_photos, clientPhotos.toString()))
        }
        if (clientVideos > 0) {
            if (builder.isNotEmpty()) builder.append(", ")
            builder.append(context.getString(R.string.items_videos, clientVideos.toString()))
        }

        builder.toString()
    }

    /**
     * Runs the post-sync checks in a fixed order. The contact deletion check always runs; the SMS
     * check runs only when SMS sync is enabled; then either media deletion handling or the roaming
     * check runs. Each warning check returns early once a warning screen was started, so the later
     * steps and the roaming check are not reached in that call.
     */
    fun resolveServerChangesAndInfo(context: Activity, changesInfo: ChangesInfo?, existingMediaFiles: List<MediaFile>?, syncWay: SyncWay) {

        // Without change info, no deletion checks can run and the flow goes straight to the
        // roaming check.
        if (changesInfo == null) {
            Checks.checkIfRoamingIsActiveBeforeSync(context, syncWay)
            return
        }

        val prefs = Preferences(context)
        // The sms and contacts parts and their counts are required here; the !! operators throw
        // NullPointerException when any of them is missing. The server SMS state is stored before
        // the warning checks, so it is kept even when a warning ends the flow early.
        prefs.smsChangedOnTheServer = changesInfo.sms?.totalChanges!! > 0
        prefs.lastSmsCountOnServer = changesInfo.sms?.totalCount!!

        if (processLotOfItemsDeleted(context, Tools.detectIfLotOfContactsDeleted(context, changesInfo!!.contacts?.totalCount!!, prefs), false, syncWay)) return

        if (prefs.smsSyncEnabled) {
            if (processLotOfItemsDeleted(context, Tools.detectIfLotOfSmsDeleted(context, changesInfo!!.sms?.totalCount!!, prefs), true, syncWay)) return
        }

        val photosSyncEnable = prefs.photosSyncEnabled
        val videosSyncEnable = prefs.videosSyncEnabled

        // The media branch replaces the roaming check here; this function calls
        // checkIfRoamingIsActiveBeforeSync only when media sync is off.
        if (photosSyncEnable || videosSyncEnable) {
            MediaTools.resolveDeletedMediaFilesFromServer(context, existingMediaFiles, prefs, syncWay)
        } else {
            Checks.checkIfRoamingIsActiveBeforeSync(context, syncWay)
        }
    }

    /**
     * SMS-only variant of the chain above, always for a two-way sync. When no warning is shown it
     * goes on to NetTools.detectDeletedMediaFilesFromServer rather than MediaTools, with the
     * roaming check as the alternative.
     */
    fun resolveDeletedSms(context: Activity, changesInfo: ChangesInfo) {
        val prefs = Preferences(context)
        prefs.smsChangedOnTheServer = changesInfo.sms?.totalChanges!! > 0
        prefs.lastSmsCountOnServer = changesInfo.sms?.totalCount!!

        if (processLotOfItemsDeleted(context, Tools.detectIfLotOfSmsDeleted(context, changesInfo!!.sms?.totalCount!!, prefs), true, SyncWay.twoWay)) return

        if (prefs.photosSyncEnabled || prefs.videosSyncEnabled) {
            NetTools.detectDeletedMediaFilesFromServer(context)
        } else {
            Checks.checkIfRoamingIsActiveBeforeSync(context, SyncWay.twoWay)
        }
    }

    //endregion

    //region Summary

    fun createChangesSummaries(modifications : List<Any?>): RestSyncResultAdvanced {
        // Every item is cast to Modification, so any other type, or a null element, throws. One
        // counter is prepared for each of the five PIM types.
        val resultAdvanced = RestSyncResultAdvanced()
        val summaries = arrayOf(PimType.contact, PimType.sms, PimType.phonecall, PimType.photo, PimType.video).map {
            it to SyncRawSummary()
        }.toMap()

        modifications.forEach { item ->
            val change = item as Modification
            // The null-safe lookup skips changes whose pimType is not one of the five keys,
            // instead of failing.
            summaries[change.pimType]?.let { summary ->
                addChangeToSummary(change, summary)
            }
        }

        // Contacts, SMS and call logs become SyncSummary objects, while photos and videos become
        // MediaFileSyncSummary, which carries the refusal counters read by getRefusedMediaCount.
        resultAdvanced.summaryContacts = SyncSummary(summaries[PimType.contact])
        resultAdvanced.summarySms = SyncSummary(summaries[PimType.sms])
        resultAdvanced.summaryCallLogs = SyncSummary(summaries[PimType.phonecall])
        resultAdvanced.summaryPhotos = MediaFileSyncSummary(summaries[PimType.photo])
        resultAdvanced.summaryVideos = MediaFileSyncSummary(summaries[PimType.video])

        return resultAdvanced
    }

    /**
     * Counts each ModificationResult once by type; an empty list gives a summary with all counters
     * at zero.
     */
    fun createSummary(modifications: List<ModificationResult>): SyncRawSummary {
        val summary = SyncRawSummary()

        modifications.forEach { change ->
            when (change.type) {
                ModificationType.created -> summary.created++
                ModificationType.updated -> summary.updated++
                ModificationType.deleted -> summary.deleted++
            }
        }

        return summary
    }

    private fun addChangeToSummary(change: Modification, summary: SyncRawSummary) {
        when (change.type) {
            ModificationType.created -> summary.created++
            ModificationType.updated -> summary.updated++
            ModificationType.deleted -> summary.deleted++
        }
    }

    /**
     * Sums media refusals for one direction over photos and videos. fromClient adds the quota and
     * server-side refusal counters; fromServer adds the client-side counters, including no-space.
     * Any other direction, such as twoWay, matches neither branch and returns 0. Null counters and
     * missing summaries count as 0.
     */
    fun getRefusedMediaCount(input: RestSyncResultAdvanced, direction: SyncWay): Int {
        var refusedCount = 0

        input.summaryPhotos?.let {
            if (direction == SyncWay.fromClient) {
                refusedCount += if (it.quotaLimitRefused != null) it.quotaLimitRefused else 0
                refusedCount += if (it.serverErrorRefused != null) it.serverErrorRefused else 0
                refusedCount += if (it.serverWifiLimitRefused != null) it.serverWifiLimitRefused else 0
                refusedCount += if (it.serverDataLimitRefused != null) it.serverDataLimitRefused else 0
                refusedCount += if (it.serverConnectionRefused != null) it.serverConnectionRefused else 0
                refusedCount += if (it.serverCancelRefused != null) it.serverCancelRefused else 0
                refusedCount += if (it.serverRoamingRefused != null) it.serverRoamingRefused else 0
                refusedCount += if (it.serverChargingRefused != null) it.serverChargingRefused else 0
            }
            if (direction == SyncWay.fromServer) {
                refusedCount += if (it.clientErrorRefused != null) it.clientErrorRefused else 0
                refusedCount += if (it.clientWifiLimitRefused != null) it.clientWifiLimitRefused else 0
                refusedCount += if (it.clientDataLimitRefused != null) it.clientDataLimitRefused else 0
                refusedCount += if (it.clientConnectionRefused != null) it.clientConnectionRefused else 0
                refusedCount += if (it.clientCancelRefused != null) it.clientCancelRefused else 0
                refusedCount += if (it.clientRoamingRefused != null) it.clientRoamingRefused else 0
                refusedCount += if (it.clientChargingRefused != null) it.clientChargingRefused else 0
                refusedCount += if (it.clientNoSpaceRefused != null) it.clientNoSpaceRefused else 0
            }
        }

        input.summaryVideos?.let {
            if (direction == SyncWay.fromClient) {
                refusedCount += if (it.quotaLimitRefused != null) it.quotaLimitRefused else 0
                refusedCount += if (it.serverErrorRefused != null) it.serverErrorRefused else 0
                refusedCount += if (it.serverWifiLimitRefused != null) it.serverWifiLimitRefused else 0
                refusedCount += if (it.serverDataLimitRefused != null) it.serverDataLimitRefused else 0
                refusedCount += if (it.serverConnectionRefused != null) it.serverConnectionRefused else 0
                refusedCount += if (it.serverCancelRefused != null) it.serverCancelRefused else 0
                refusedCount += if (it.serverRoamingRefused != null) it.serverRoamingRefused else 0
                refusedCount += if (it.serverChargingRefused != null) it.serverChargingRefused else 0
            }
            if (direction == SyncWay.fromServer) {
                refusedCount += if (it.clientErrorRefused != null) it.clientErrorRefused else 0
                refusedCount += if (it.clientWifiLimitRefused != null) it.clientWifiLimitRefused else 0
                refusedCount += if (it.clientDataLimitRefused != null) it.clientDataLimitRefused else 0
                refusedCount += if (it.clientConnectionRefused != null) it.clientConnectionRefused else 0
                refusedCount += if (it.clientCancelRefused != null) it.clientCancelRefused else 0
                refusedCount += if (it.clientRoamingRefused != null) it.clientRoamingRefused else 0
                refusedCount += if (it.clientChargingRefused != null) it.clientChargingRefused else 0
                refusedCount += if (it.clientNoSpaceRefused != null) it.clientNoSpaceRefused else 0
            }
        }

        return refusedCount
    }

    /**
     * At most one fractional digit with no forced trailing zero, so 12.0 formats as "12" and 12.34
     * as "12.3". It is shared by the byte-size and percentage helpers.
     */
    val decimalFormat = DecimalFormat("0.#")

    fun getPercentString(percentage: Float): String {
        return decimalFormat.format(percentage)
    }

    //endregion

    //region Sync texts

    fun editText(context: Context, pimType: PimType, count: Int, dataBytes: String, textId: Int, showCount: Boolean, direction: SyncWay): String {
        // Fills a sync status string resource according to the PIM type. Contacts and SMS take the
        // count only when showCount is set. Call logs ignore both count and showCount. Media
        // chooses its arguments by which resource textId is. Format arguments beyond the
        // placeholders a string declares are ignored by String.format.
        return when (pimType) {
            PimType.contact -> {
                val label = context.getString(R.string.sync_contacts_label)
                if (showCount)
                    context.getString(textId, count.toString(), label)
                else
                    context.getString(textId, label)
            }
            PimType.sms -> {
                if (showCount)
                    context.getString(textId, count.toString(), context.getString(R.string.sync_sms_label))
                else
                    context.getString(textId, context.getString(R.string.sync_sms_label))
            }
            PimType.phonecall -> context.getString(textId, context.getString(R.string.sync_calls_label))
            PimType.photo, PimType.video -> {
                val label = context.getString(if (pimType == PimType.photo) R.string.sync_photos_label else R.string.sync_videos_label)
                // The refusal phrase follows the direction: backup wording for fromClient, restore
                // wording for any other direction.
                val refusedText = context.getString(if (direction == SyncWay.fromClient) R.string.sync_media_refused_backup else R.string.sync_media_refused_restoring)

                when (textId) {
                    R.string.sync_media_limitRefused,
                    R.string.sync_media_errorRefused_backup,
                    R.string.sync_media_errorRefused_restore,
                    R.string.sync_media_wifiRefused,
                    R.string.sync_media_dataRefused,
                    R.string.sync_media_roamingRefused,
                    R.string.sync_media_connectionRefused,
                    R.string.sync_media_cancelRefused,
                    R.string.sync_media_chargingRefused,
                    R.string.sync_media_noSpaceRefused -> {
                        // Non-empty byte text is bracketed and followed by a space, so the
                        // template can place it directly before the refusal phrase; an empty value
                        // leaves nothing there.
                        if (dataBytes != "") {
                            if (showCount)
                                context.getString(textId, count.toString(), label, "[" + dataBytes + "] ", refusedText)
                            else
                                context.getString(textId, label, "[" + dataBytes + "] ", refusedText)
                        } else {
                            if (showCount)
                                context.getString(textId, count.toString(), label, "", refusedText)
                            else
                                context.getString(textId, label, "", refusedText)
                        }
                    }
                    // These two resources take only the byte text, with no label or count.
                    R.string.sync_media_refused,
                    R.string.sync_media_notRestored -> context.getString(textId, dataBytes)
                    else -> {
                        if (dataBytes != "")
                            context.getString(textId, label, dataBytes)
                        else
                            context.getString(textId, label)
                    }
                }
            }
        }
    }

    //endregion

    //region Url decode/encode

    @Throws(UnsupportedEncodingException::class)
    fun decodeUrlString(urlString: String?) : String {
        // Decodes percent-escapes and turns "+" into a space, reading the bytes as UTF-8; null
        // gives "".
        if (urlString != null)
            return URLDecoder.decode(urlString, "utf-8")
        return ""
    }

    @Throws(UnsupportedEncodingException::class)
    fun encodeUrlString(urlString: String?) : String {
        // URLEncoder encodes a space as "+", not "%20", which suits form-style query values. Null
        // gives "".
        if (urlString != null)
            return URLEncoder.encode(urlString, "utf-8")
        return ""
    }

    //endregion

    //region WizardActivity

    fun setGuideProgress(context: Activity, from: String?): Int {

        // Returns the wizard progress percentage for the current screen; the first matching class
        // check wins. Registration and authorization screens depend on the from action, and an
        // unknown or null action falls through to 0, as does any screen not listed.
        if (context is WizardActivity) {
            return 10
        } else if (context is GDPRActivity) {
            return 15
        } else if (context is LoginActivity) {
            return 20
        } else if (context is RegistrationActivity) {
            when (from) {
                "ACTION_REGISTRATION_SEND_EMAIL" -> return 20
                "ACTION_REGISTRATION_EMAIL_SENT" -> return 25
                "ACTION_REGISTRATION_VERIFY_CODE" -> return 30
                "ACTION_REGISTRATION_FORM" -> return 35
            }
        } else if (context is PasswordResetActivity) {
            return 25
        } else if (context is AuthorizationActivity) {
            when (from) {
                "ACTION_GO_TO_CAMERA_AUTH" -> return 30
                "ACTION_GO_TO_SMS_AUTH" -> return 40
                "ACTION_GO_TO_CALL_LOG_AUTH" -> return 50
                "ACTION_GO_TO_CONTACTS_AUTH" -> return 60
                "ACTION_GO_TO_MEDIA_AUTH" -> return 70
                "ACTION_GO_TO_NOTIFICATIONS_AUTH" -> return 90
            }
        } else if (context is SelectAccountsActivity) {
            return 65
        } else if (context is SelectMediaActivity) {
            return 75
        } else if (context is SelectMediaFoldersActivity) {
            return 80
        } else if (context is SelectOtherMediaActivity) {
            return 85
        } else if (context is ThankYouActivity) {
            return 100
        }

        return 0
    }

    //endregion

    //region Notifications
    fun getNoPermissionNotificationPendingIntent(context: Context, notificationId: Int): PendingIntent {
        // Carries the notification id so the notification can be handled by id when the app opens
        // it.
        val mainActivityIntent = Intent(context, Activities.mainActivity)
        mainActivityIntent.putExtra(Receivers.NOTIFICATION_EXTRA_NOTIFICATION_ID, notificationId)
        mainActivityIntent.action = Receivers.NOTIFICATION_SHOW_PERMISSION_SETTINGS
        // NEW_TASK lets a context that is not an activity start the main activity.
        mainActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // This intent and the FCM one share this request code and the mainActivity component.
        // Only the action tells them apart, and extras do not count. With FLAG_UPDATE_CURRENT, a
        // later intent with the same action replaces the extras of earlier pending ones.
        return PendingIntent.getActivity(context, Receivers.NOTIFICATION_ACTION, mainActivityIntent, setPendingIntentFLag())
    }

    fun getFCMNotificationPendingIntent(context: Context): PendingIntent {
        val showSettingsIntent = Intent(context, Activities.mainActivity)
        showSettingsIntent.action = "FCM_NOTIFICATION_ACTION"
        showSettingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return PendingIntent.getActivity(context, Receivers.NOTIFICATION_ACTION, showSettingsIntent, setPendingIntentFLag())
    }

    /**
     * Uses notificationId as the request code, so each notification keeps its own extras. A later
     * notification with the same id replaces them because of FLAG_UPDATE_CURRENT.
     */
    fun getNotificationUserActionPendingIntent(context: Context, fcmMessage: FcmMessage, notificationId: Int): PendingIntent {
        val mainActivityIntent = Intent(context, Activities.mainActivity)

        mainActivityIntent.action = Receivers.NOTIFICATION_USER_ACTION

        mainActivityIntent.putExtra(Receivers.NOTIFICATION_EXTRA_NOTIFICATION_ID, notificationId)
        mainActivityIntent.putExtra(Receivers.NOTIFICATION_EXTRA_USER_ACTION, fcmMessage.userAction)
        mainActivityIntent.putExtra(Receivers.NOTIFICATION_EXTRA_USER_ACTION_REDIRECT_URL, fcmMessage.userActionRedirectUrl)
        mainActivityIntent.putExtra(Receivers.NOTIFICATION_EXTRA_USER_ACTION_REDIRECT_OPEN, fcmMessage.userActionRedirectOpen)

        return PendingIntent.getActivity(context, notificationId, mainActivityIntent, setPendingIntentFLag())
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent. From Android
     * S onward a mutability flag is required, so FLAG_IMMUTABLE is added only on those versions.
     */
    fun setPendingIntentFLag(): Int {
        var pendingFlags: Int = PendingIntent.FLAG_UPDATE_CURRENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = pendingFlags or PendingIntent.FLAG_IMMUTABLE
        }

        return pendingFlags
    }

    /**
     * Keeps the digits of the current epoch millis after the seventh character. For a 13-digit
     * time this leaves the last six digits, a value from 0 to 999999 that repeats every 1000
     * seconds; for example 1234567890123 gives 890123. Calls within the same millisecond return
     * the same value.
     */
    fun getUniqueLikeId(): Int {
        val timeInMilis = System.currentTimeMillis().toString()

        val editedId = timeInMilis.substring(7)

        return editedId.toInt()
    }
    //endregion

    //region Calc tools
    val INTENT_WIRELESS_SETTINGS = Intent.parseUri("#Intent;action=android.intent.action.MAIN;component=com.android.settings/.WirelessSettings;end", 0)

    /**
     * Both intents are parsed once when the object is initialized. Each names the MAIN action and
     * an explicit component in the system settings package.
     */
    val INTENT_DATETIME_SETTINGS = Intent.parseUri("#Intent;action=android.intent.action.MAIN;component=com.android.settings/.DateTimeSettings;end", 0)

    /**
     * Block size times blocks available to the app on the data partition, in bytes; the product is
     * computed in Long.
     */
    fun getFreeSpaceOnStorage() : Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        val bytesAvailable: Long = stat.blockSizeLong * stat.availableBlocksLong

        return bytesAvailable
    }

    /**
     * Total size of the data partition in bytes, including space already used.
     */
    fun getTotalStorageSize() : Long {
        val stat = StatFs(Environment.getDataDirectory().path)

        val bytesTotal: Long = stat.totalBytes

        return bytesTotal
    }

    //endregion

    //region String

    fun givePrefixToLUID(luid: String, prefix: String) : String {
        // The prefix comes first; no separator is added between prefix and luid.
        return prefix + luid
    }

    /**
     * Replaces every ":" with "-"; names without a colon are returned unchanged.
     */
    fun replaceOldDeviceNameIfNeed(oldName: String): String {
        return if (oldName.contains(":")) oldName.replace(":", "-", false) else oldName
    }

    //endregion

    //region Dialog

    fun showCenteredToast(context: Context, message: String) {
        // The toast view can be null, in which case the null-safe calls leave the message with
        // default gravity and the toast is still shown.
        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        // Accessing the toast view and its text view
        val toastView = toast.view
        val toastMessageView = toastView?.findViewById<TextView>(android.R.id.message)

        toastMessageView?.gravity = Gravity.CENTER

        toast.show()
    }

    //endregion

    //region HTML's

    fun toHtml(input: CharSequence): String {
        // SpannedString.valueOf keeps the spans of a Spanned input, so styling is converted to
        // tags; plain text only gets escaped and wrapped in paragraph tags.
        return Html.toHtml(SpannedString.valueOf(input))
    }

    fun getHtml(input: String):String {
        // Takes a String, so there are no spans to convert, and the output is escaped text inside
        // paragraph tags.
        return Html.toHtml(SpannedString.valueOf(input))
    }

    fun getHtmlWithoutP(context: Context, textId: Int): String {
        // toString() drops any styling of the resource text before the HTML conversion, so only
        // the escaped plain text remains.
        var text = getHtml(context.getText(textId).toString())

        // Check if text contains "<p dir=ltr>"
        if (text.contains("<p dir=ltr>")) {
            // Removes whichever opening paragraph form was produced, together with every closing
            // tag, so the HTML can be placed inline.
            text = text.replace("<p dir=ltr>", "")
            text = text.replace("</p>", "")
        } else {
            // Replace <p> and </p> tags
            text = text.replace("<p>", "")
            text = text.replace("</p>", "")
        }

        return text
    }

    //endregion

    //region Open externally

    fun openBrowserWithUrl(context: Context, redirectUserActionUrl: String) {
        // Uri.parse does not validate the text. Any failure to start the activity is only printed
        // and not rethrown, so the caller gets no signal that nothing opened.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK is needed when the given context is not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse(redirectUserActionUrl)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openEmailClientsChooser(context: Context) {
        try {
            // A selector main intent for the email app category opens an email client's main
            // screen rather than a compose screen. The chooser is shown with an empty title.
            val emailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
            context.startActivity(Intent.createChooser(emailIntent, ""))
        } catch (e: ActivityNotFoundException) {
            // Shown when no activity can handle the chooser.
            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show()
        }
    }

    //endregion

    //region Query

    object Query {

        // builds "field = ?" conditions joined with AND
        fun and(vararg fields: String): String {
            // Example: and("a", "b") gives "a = ? AND b = ?"; no fields give "". The selection
            // arguments must be passed in the same order as the fields.
            val builder = StringBuilder()
            var index = 1
            for (field in fields) {
                builder.append(field + " = ?")
                if (index < fields.size) {
                    builder.append(" AND ")
                }
                index++
            }
            return builder.toString()
        }

        /**
         * Null cursor counts as 0. The cursor is always closed, even when count throws, so the
         * caller must not use it after this call.
         */
        fun getCount(cursor: Cursor?): Int {
            if (cursor == null) {
                return 0
            }
            try {
                return cursor.count
            } finally {
                cursor.close()
            }
        }
    }

    //endregion
}
