/*
 * Reads the device SMS store through the content provider: it builds URIs under the "sms"
 * authority, counts and queries messages, and maps folder numbers to SmsFolder values and back.
 * getSmsModifications copies the saved versions from SmsSyncAdapter into a concurrent map. It
 * splits the store into pages sized by SyncTools.setQueryLimit and runs the adapter on each page
 * in parallel under a semaphore, gathering results through a channel flow. Keys still in the
 * shared map after every page has run are reported as deletions.
 */
package com.pellera.android.api.sms

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.pellera.android.app.ModificationResult
import com.pellera.android.app.ModificationType
import com.pellera.android.app.SmsFolder
import com.pellera.android.app.SmsModification
import com.pellera.android.app.StorageException
import com.pellera.android.toolkit.SyncTools
import com.pellera.android.toolkit.Tools
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object SmsTools {

    /**
     * Column names of the SMS provider table, used in the projections and selections below.
     */
    object SmsColumns {
        val _ID = "_id"
        val THREAD_ID = "thread_id"
        val ADDRESS = "address"
        val PERSON = "person"
        val DATE = "date"
        val PROTOCOL = "protocol"
        val READ = "read"
        val SEEN = "seen"
        val STATUS = "status"
        val TYPE = "type"
        val REPLY_PATH_PRESENT = "reply_path_present"
        val SUBJECT = "subject"
        val BODY = "body"
        val SERVICE_CENTER = "service_center"
        val LOCKED = "locked"
    }

    // value for SmsColumns.TYPE
    private const val SMS_DRAFT = "3"

    val SMS_URI = "content://sms/"
    val AUTHORITY = "sms"
    // Empty folder: all messages
    val SMS_ALL = ""

    /**
     * Runs the scan on the IO dispatcher with fromSync set to false and converts each modification
     * with toResult. Page results come first, then the deletion entries.
     */
    suspend fun getSmsChanges(context: Context): List<ModificationResult> = withContext(Dispatchers.IO) {
        val smsModifications = getSmsModifications(context, false)
        return@withContext smsModifications.map { it.toResult() }.toMutableList()
    }

    fun GetContentUri(type: String): Uri = Uri.parse("content://$AUTHORITY/$type")

    /**
     * Maps values 1 to 6 of the TYPE column to folders. Any other value, 0 included, falls back to
     * INBOX.
     */
    fun getSmsFolderFromInt(folder: Int): SmsFolder {
        return when (folder) {
            1 -> SmsFolder.INBOX
            2 -> SmsFolder.SENT
            3 -> SmsFolder.DRAFT
            4 -> SmsFolder.OUTBOX
            5 -> SmsFolder.FAILED
            6 -> SmsFolder.QUEUED
            else -> SmsFolder.INBOX
        }
    }

    /**
     * Reverses getSmsFolderFromInt and also accepts the short aliases IN, OUT and FAIL. An unknown
     * string returns 1, so a round trip ends at INBOX.
     */
    fun getSmsFolderFromString(folder: String): Int {
        if (folder == SmsFolder.INBOX.toString()) return 1
        if (folder == SmsFolder.SENT.toString()) return 2
        if (folder == SmsFolder.DRAFT.toString()) return 3
        if (folder == SmsFolder.OUTBOX.toString()) return 4
        if (folder == SmsFolder.FAILED.toString()) return 5
        if (folder == SmsFolder.QUEUED.toString()) return 6
        if (folder == "IN") return 1
        if (folder == "OUT") return 2
        if (folder == "FAIL") return 5
        return 1
    }

    fun getAllSmsCount(context: Context): Int = getSmsCount(context.contentResolver, SMS_ALL)

    fun hasSmsOnClient(context: Context): Boolean {
        return getAllSmsCount(context) > 0
    }

    /**
     * Finds the thread of an inbox message from this number, then that thread's oldest date, and
     * returns one millisecond earlier. For example, an oldest date of "1000" gives "999". Any
     * exception (null cursor, no row, a non-numeric date) falls back to the current time.
     */
    fun getSpareDate(resolver: ContentResolver, number: String): String {
        try {
            val uriSmsInbox = Uri.parse(GetContentUri("inbox").toString() + "/")
            var c = resolver.query(
                    uriSmsInbox, arrayOf(SmsColumns.THREAD_ID),
                    SmsColumns.ADDRESS + "=?",
                    arrayOf(number), null)
            // The moveToFirst result is not checked. On an empty cursor the getString call throws,
            // which lands in the catch and yields the current time.
            c!!.moveToFirst()
            // The finally closes the cursor even when the read throws.
            val thread_id = try { c.getString(c.getColumnIndex(SmsColumns.THREAD_ID)) } finally { c.close() }

            c = resolver.query(uriSmsInbox, arrayOf(SmsColumns.DATE),
                    SmsColumns.THREAD_ID + "=?", arrayOf(thread_id), "date ASC")

            c!!.moveToFirst()
            var date = try { c.getString(c.getColumnIndex(SmsColumns.DATE)) } finally { c.close() }
            date = (date.toLong() - 1).toString() // one millisecond before the oldest message of the thread
            Log.i("PelleRa", "sms.created -> $date")
            return date
        } catch (e: Exception) {
            val date = Date().time.toString()
            Log.i("PelleRa", "sms.created[actual date] -> $date")
            return date
        }
    }

    /**
     * Returns the address of the first non-draft message in the thread. It returns null when the
     * provider gives no cursor or when any step throws, such as reading from a thread with no
     * matching rows.
     */
    fun getNumberFromThread(resolver: ContentResolver, threadId: String): String? {
        var cur: Cursor? = null
        try {
            cur = resolver.query(GetContentUri(SMS_ALL),
                    arrayOf(SmsColumns.ADDRESS), SmsColumns.THREAD_ID + "=? AND NOT " +
                    SmsColumns.TYPE + "=?", arrayOf(threadId, SMS_DRAFT), null)
            if (cur == null) return null
            cur.moveToFirst()
            return cur.getString(cur.getColumnIndex(SmsColumns.ADDRESS))
        } catch (e: Exception) {
            return null
        } finally {
            cur?.close()
        }
    }

    /**
     * Counts through queryFullSms, so the same empty-field exclusions apply, and a null cursor
     * raises StorageException.
     */
    fun getSmsCount(contentResolver: ContentResolver, folder: String): Int {
        val cursor = queryFullSms(contentResolver, folder)
        return Tools.Query.getCount(cursor)
    }

    suspend fun getSmsModifications(context: Context, fromSync: Boolean): List<SmsModification> {
        val start = System.currentTimeMillis()

        val modifications: MutableList<SmsModification> = ArrayList()

        coroutineScope {
            val ssa = SmsSyncAdapter(context)
            val savedSyncVersions = ssa.getSavedVersionsInfo()
            // A concurrent copy is needed because every page coroutine receives this same map on
            // IO threads. It is null when nothing was saved, and then no deletions are reported.
            val savedVersions = savedSyncVersions?.version?.let { ConcurrentHashMap(it) }

            val smsModifications = getSmsModificationsConcurrently(
                context,
                ssa,
                fromSync,
                savedVersions
            )
            modifications.addAll(smsModifications)

            // all left SMS are the deleted ones
            if (savedVersions != null) {
                // Each key left after all pages becomes a deleted modification with no message, 0
                // and the key.
                for (entry in savedVersions.entries) {
                    modifications.add(SmsModification(
                            null,
                            ModificationType.deleted,
                            0,
                            entry.key)
                    )
                }
            }
        }

        val elapsed = System.currentTimeMillis() - start
        Log.i(Tools.LOG_TAG, "getSmsModifications [fromSync = $fromSync]: modifications count = ${modifications.size} | took $elapsed ms")

        return modifications
    }

    private suspend fun getSmsModificationsConcurrently(
        context: Context,
        adapter: SmsSyncAdapter,
        fromSync: Boolean,
        previousVersions: MutableMap<String, String>?
    ): List<SmsModification> {
        val smsCount = getAllSmsCount(context)
        val queryLimit = SyncTools.setQueryLimit(smsCount)
        // Pages needed to cover the store: if the limit were 1000, then 2500 messages give 3 pages
        // at offsets 0, 1000 and 2000. With 0 messages the range below is empty and the flow emits
        // nothing.
        val groupCount = ceil(smsCount.toDouble() / queryLimit).toInt()
        // one permit per idle CPU, at least 1
        val semaphore = Semaphore((Runtime.getRuntime().availableProcessors() - 1).coerceAtLeast(1))
        // channelFlow lets several coroutines send at once. toList returns only after all pages
        // finish, and the order across pages depends on timing.
        return channelFlow {
            coroutineScope {
                (1..groupCount).map { index ->
                    async(Dispatchers.IO) {
                        semaphore.withPermit {
                            // The index starts at 1, so page 1 reads from offset 0.
                            adapter.getModificationsWithLimitAndOffset(
                                fromSync,
                                previousVersions,
                                (index - 1) * queryLimit,
                                queryLimit
                            ) { _, _ -> 0 }.forEach { send(it) }
                        }
                    }
                }.awaitAll()
            }
        }.toList()
    }

    /**
     * NOT column=? with "" drops rows whose address, thread id or date is an empty string. Under
     * SQL rules it also drops rows where any of them is NULL. The caller owns the returned cursor.
     */
    fun queryFullSms(resolver: ContentResolver, folder: String): Cursor {
        val uri = GetContentUri(folder)
        val sms = resolver.query(uri, null,
            "NOT " + SmsColumns.ADDRESS + "=? AND NOT " + SmsColumns.THREAD_ID + "=?"
                    + " AND NOT " + SmsColumns.DATE + "=?",
            arrayOf("", "", ""), null,
        )

        if (sms == null) {
            Log.i(Tools.LOG_TAG, "Query sms cursor = null")
            throw StorageException("queryFullSms() returned null cursor")
        }
        return sms
    }

    /**
     * special query, with limits and offsets
     */
    fun querySmsWithLimitAndOffset(contentResolver: ContentResolver, offset: Int, limit: Int): Cursor {
        val uri = GetContentUri(SMS_ALL)
        // Limit and offset ride in the sort-order argument as "_id LIMIT n OFFSET m". Ordering by
        // _id keeps pages from overlapping. Any exception, the null-cursor one included, is
        // rethrown as a new StorageException without its cause.
        return try {
            val sms = contentResolver.query(
                uri, null,
                "NOT " + SmsColumns.ADDRESS + "=? AND NOT " + SmsColumns.THREAD_ID + "=?" +
                        " AND NOT " + SmsColumns.DATE + "=?",
                arrayOf("", "", ""), "_id" + " LIMIT $limit OFFSET $offset",
            )
            if (sms == null) {
                Log.i(Tools.LOG_TAG, "Query sms cursor = null")
                throw StorageException("querySmsWithLimitAndOffset() returned null cursor")
            }
            sms

        } catch (e: Exception) {
            throw StorageException("querySmsWithLimitAndOffset() returned null cursor.")
        }
    }


    /**
     * Strips the "sms" prefix from a LUID, leaving only the rest of it.
     */
    fun parseSmsLUID(smsLuid: String): String {
        // For example, "sms42" gives "42", and a string without the prefix is returned unchanged.
        return if (smsLuid.startsWith("sms")) {
            smsLuid.substring(3)
        } else {
            smsLuid
        }
    }

    /**
     * Queries every folder for the row whose _id matches rawId. A provider exception is printed
     * and turned into null.
     */
    fun querySms(contentResolver: ContentResolver, rawId: String): Cursor? {
        val uri = GetContentUri(SMS_ALL)
        return try {
            contentResolver.query(uri, null,
                                  Tools.Query.and(SmsColumns._ID), arrayOf(rawId), null)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A null value never has the prefix.
     */
    fun hasPrefix(data: String?, prefix: String): Boolean {
        return if (data != null) {
            data.startsWith(prefix)
        } else false
    }
}
