/*
 * Reads device contacts through the ContactsContract provider for the accounts the user selected
 * and works out which raw contacts were added, changed or deleted since the last saved snapshot.
 * getContactsModifications compares the stored per-account version maps with the current account
 * list, then pages each account's raw contacts concurrently through the sync adapter and collects
 * the results. The selection builders turn an account into a WHERE template plus arguments, and an
 * account whose name and type are both the string "null" (or, in some builders, both null) selects
 * rows with no account. The remaining helpers hash contacts, encode or fetch photo bytes, count
 * rows, and open cursors that fall back to a fixed column list when a query fails.
 */
package com.pellera.android.api.contacts

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import android.util.Base64OutputStream
import android.util.Log
import com.pellera.android.app.AccountInfo
import com.pellera.android.app.AccountInfoWithMeta
import com.pellera.android.app.Contact
import com.pellera.android.app.ContactModification
import com.pellera.android.app.ModificationType
import com.pellera.android.app.Preferences
import com.pellera.android.app.StorageException
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.SyncTools
import com.pellera.android.toolkit.Tools
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object ContactsTools
{
    val contactAuthority = ContactsContract.AUTHORITY

    val PHOTO_URI = "photo_uri"
    // RawContacts columns used as the fallback projection when querying without an explicit one.
    val projection = arrayOf(
        "sort_key",
        "display_name",
        "phonebook_label_alt",
        "version",
        "phonebook_bucket",
        "_id",
        "account_type_and_data_set",
        "sync4",
        "sync2",
        "contact_id",
        "raw_contact_is_user_profile",
        "data_set",
        "phonebook_label",
        "account_type",
        "sync3",
        "display_name_alt",
        "phonetic_name",
        "display_name_source",
        "sort_key_alt",
        "phonebook_bucket_alt",
        "deleted",
        "starred",
        "account_name",
        "sync1",
        "sourceid",
        "phonetic_name_style"
    )

    // Maps provider phone type codes to the labels used in Contact data; a type code not listed
    // here, such as any other Phone.TYPE_* constant, has no label.
    val fromPhoneTypes = mapOf(
        ContactsContract.CommonDataKinds.Phone.TYPE_HOME to "home",
        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE to "cell",
        ContactsContract.CommonDataKinds.Phone.TYPE_WORK to "work",
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK to "fax",
        ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME to "home fax",
        ContactsContract.CommonDataKinds.Phone.TYPE_PAGER to "pager",
        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER to "other"
    )
    // Reverse lookup from label to provider type code; because every label in the source map is
    // distinct, no entry is lost when inverting.
    val toPhoneTypes = invertMap(fromPhoneTypes)

    val fromEmailTypes = mapOf(
        ContactsContract.CommonDataKinds.Email.TYPE_HOME to "home",
        ContactsContract.CommonDataKinds.Email.TYPE_WORK to "work",
        ContactsContract.CommonDataKinds.Email.TYPE_OTHER to "other"
    )
    val toEmailTypes = invertMap(fromEmailTypes)

    val fromPostalTypes = mapOf(
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME to "home",
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK to "work",
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER to "other"
    )
    val toPostalTypes = invertMap(fromPostalTypes)

    val fromWebsiteTypes = mapOf(
        ContactsContract.CommonDataKinds.Website.TYPE_HOME to "home",
        ContactsContract.CommonDataKinds.Website.TYPE_WORK to "work",
        ContactsContract.CommonDataKinds.Website.TYPE_OTHER to "other"
    )
    val toWebsiteTypes = invertMap(fromWebsiteTypes)

    // Produces the SHA-256 digest as lowercase hex, so a result is always 64 characters; null
    // input, or any failure getting the digest, yields null instead of throwing.
    fun createChecksum(bytes: ByteArray?): String? {
        if (bytes == null) return null
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // "%02x" pads each byte to two hex digits, so a byte such as 0x0A becomes "0a" and not
            // "a", keeping the output length fixed.
            digest.digest(bytes).joinToString(separator = "") { "%02x".format(it) }
        } catch (e: Exception) {
            null
        }
    }

    // Base64.DEFAULT inserts line breaks into long output, so callers comparing or embedding this
    // string get the wrapped form.
    fun encodeBase64(bytes: ByteArray) = ByteArrayOutputStream().use { baos ->
        Base64OutputStream(baos, Base64.DEFAULT).use { it.write(bytes) }
        // The inner use block must close the Base64OutputStream before this read, because closing
        // writes the final padding bytes; reading earlier would miss the tail of the encoding.
        baos.toString(Charsets.UTF_8.name())
    }

    // Counts the raw contacts matching getRawContactsSelection for the account, so trashed rows
    // (deleted = 1) are excluded; only the _ID column is requested to keep the query small.
    fun getAccountItemsCount(context: Context, account: AccountInfo): Int {
        val selection = getRawContactsSelection(account)
        return Tools.Query.getCount(
            context.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID),
                selection.template,
                selection.arguments,
                null
            )
        )
    }

    // Compresses at quality 100; the stream is closed in finally even when compress throws, and
    // the returned array is a snapshot of the stream contents.
    @Throws(IOException::class)
    fun getBytesFromBitmapWithCompress(
        bitmap: Bitmap,
        photoFileExtension: Bitmap.CompressFormat
    ): ByteArray {
        val stream = ByteArrayOutputStream()
        val byteArray: ByteArray
        try {
            bitmap.compress(photoFileExtension, 100, stream)
            byteArray = stream.toByteArray()
        } finally {
            stream.close()
        }
        return byteArray
    }

    // Builds one string from the name fields, then each phone, email, address, url and metadata
    // entry in list order, and hashes it to lowercase SHA-256 hex. Fields are joined without
    // separators and null becomes "", so reordering, adding or removing a field here changes every
    // hash this method returns.
    fun getContactHash(contact: Contact): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val sb = StringBuilder()
        sb.append(contact.firstName ?: "").append(contact.lastName ?: "").append(contact.namePrefix ?: "")
            .append(contact.nameSuffix ?: "").append(contact.otherName ?: "").append(contact.nickName ?: "")
            .append(contact.title ?: "").append(contact.department ?: "")
            .append(contact.organization ?: "").append(contact.note ?: "")
        contact.phones?.forEach {
            sb.append(it.number ?: "").append(it.type ?: "").append(it.preferred)
        }
        contact.emails?.forEach {
            sb.append(it.address ?: "").append(it.type ?: "").append(it.preferred)
        }
        contact.addresses?.forEach {
            sb.append(it.street ?: "").append(it.city ?: "").append(it.region ?: "").append(it.country ?: "")
                .append(it.code ?: "")
        }
        contact.urls?.forEach {
            sb.append(it.uri ?: "").append(it.type ?: "").append(it.preferred)
        }
        contact.metadata?.forEach {
            sb.append(it.key).append(it.value)
        }
        // Only the hashCode of the photo checksum enters the hash, and a missing checksum
        // contributes 0.
        sb.append(contact.photoChecksum?.hashCode() ?: 0)

        // toByteArray uses the platform default charset, which is UTF-8 on Android.
        val hashBytes = digest.digest(sb.toString().toByteArray())
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    // Resolves a phone number to a display name via PhoneLookup; when no row matches, the cursor
    // is null, or the query throws, the number itself is returned.
    fun getContactName(resolver: ContentResolver, phoneNumber: String): String {
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)
        )
        return try {
            val cursor = resolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null,
                null,
                null
            )
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    // This return leaves getContactName directly from inside use, which still
                    // closes the cursor; only the first matching row is read.
                    return it.getString(nameIndex)
                }
            }
            phoneNumber
        } catch (e: Exception) {
            phoneNumber
        }
    }

    // Selects one raw contact by _id within an account, for queryContact.
    fun getContactSelection(account: AccountInfo, id: String): ContentSelection {
        val whereClause: String
        val whereArgs: Array<String>?
        val columns = arrayOf(
            "account_name",
            "account_type",
            "_id"
        )
        // The !! calls run before the "null" check, so a null account name or type throws here
        // even on the no-account path.
        val values = arrayOf(account.name!!, account.type!!, id)
        // In this branch the id is written into the clause text itself and whereArgs stays null,
        // so the id must already be a plain numeric string.
        if (account.name == "null" && account.type == "null") {
            /**
             * An account stored as "null" selects rows whose account name and type are NULL or empty:
             * ifnull(value1, value2) returns value2 when value1 is NULL.
             */
            whereClause = String.format("ifnull(%s, '') = '' AND ifnull(%s, '') = '' AND %s = %s",
                columns[0], columns[1], columns[2], id
            )
            whereArgs = null
        } else {
            // With a real account, the three column names become the template and name, type and
            // id are passed as arguments in the same order.
            whereClause = Tools.Query.and(*columns)
            whereArgs = values
        }
        return ContentSelection(whereClause, whereArgs)
    }

    // Runs the non-sync comparison on the IO dispatcher and converts each modification with
    // toResult.
    suspend fun getContactsChanges(context: Context) = withContext(Dispatchers.IO) {
        getContactsModifications(context, false).map { it.toResult() }
    }

    // Compares saved versions with the current selected accounts. Example: saved versions cover
    // accounts A and B and the selected list holds B and C. C has no saved versions and is loaded
    // without previous maps. Every saved id of A is reported deleted with a null contact. B is
    // paged against copies of its saved maps, and ids still in the copy afterwards are reported
    // deleted with a Contact tagged to B.
    suspend fun getContactsModifications(
        context: Context,
        fromSync: Boolean
    ): MutableList<ContactModification> {
        val startTimestamp = System.currentTimeMillis()
        val modifications = mutableListOf<ContactModification>()
        val sharedPrefs = Preferences(context)
        val accountList =
            AccountsTools.filterAccounts(AccountsTools.getAccountList(sharedPrefs.accountListString))

        val adapter = ContactsSyncAdapter(context)
        val savedVersionsInfo = adapter.getSavedVersionsInfo()
        val previousContactVersions = savedVersionsInfo.contactVersions

        // With no saved versions at all, every selected account is loaded with null previous maps.
        if (previousContactVersions == null) {
            accountList?.forEach { account ->
                modifications.addAll(
                    getContactsModificationsConcurrently(
                        adapter, fromSync, null, null, null, account
                    )
                )
            }
        } else {
            // Accounts are matched by both name and type here, so an account with the same name
            // but a different type counts as new.
            val previousNames = previousContactVersions.map { it.account.name to it.account.type }
            val accountListNames = accountList?.map { it.name to it.type }

            accountList?.forEach { account ->
                if ((account.name to account.type) !in previousNames) {
                    modifications.addAll(
                        getContactsModificationsConcurrently(
                            adapter, fromSync, null, null, null, account
                        )
                    )
                }
            }

            // If the selected account list is null, accountListNames is null and every saved
            // account's ids are reported deleted.
            previousContactVersions.forEach { prevAcc ->
                if (accountListNames == null || (prevAcc.account.name to prevAcc.account.type) !in accountListNames) {
                    prevAcc.version?.forEach { (rid, _) ->
                        modifications.add(
                            ContactModification(null, ModificationType.deleted, 0, rid)
                        )
                    }
                }
            }

            // Only accounts that have saved versions reach this branch; new accounts were already
            // handled above.
            accountList?.forEach { account ->
                previousContactVersions.firstOrNull {
                    it.account.name == account.name && it.account.type == account.type
                }?.let { prevAcc ->
                    val previousVersions = prevAcc.version?.let { ConcurrentHashMap(it) }
                    // Hash and photo versions are matched by account name only, unlike the version
                    // lookup above, which also checks the type.
                    val previousHashVersions = savedVersionsInfo.contactHashVersions
                        ?.firstOrNull { it.account.name == prevAcc.account.name }
                        ?.version?.let { ConcurrentHashMap(it) }
                    val previousContactPhotoVersions = savedVersionsInfo.contactPhotoVersions
                        ?.firstOrNull { it.account.name == prevAcc.account.name }
                        ?.version?.let { ConcurrentHashMap(it) }

                    modifications.addAll(
                        getContactsModificationsConcurrently(
                            adapter, fromSync, previousVersions, previousHashVersions,
                            previousContactPhotoVersions, account
                        )
                    )

                    // Versions still left after loading belong to contacts that no longer exist.
                    previousVersions?.forEach { (rid, _) ->
                        modifications.add(
                            ContactModification(
                                Contact().apply { this.account = account },
                                ModificationType.deleted, 0, rid
                            )
                        )
                    }
                }
            }
        }

        val timeInMillis = System.currentTimeMillis() - startTimestamp
        Log.i(
            Tools.LOG_TAG,
            "getContactsModifications [fromSync = $fromSync]: modifications count = ${modifications.size} | took ${timeInMillis} ms"
        )
        return modifications
    }

    /**
     * Modifications are loaded from the ContactsContract ContentProvider page by page,
     * each page limited by the query limit and offset. Pages are loaded concurrently,
     * at most one page per available processor but one at a time.
     */
    private suspend fun getContactsModificationsConcurrently(
        adapter: ContactsSyncAdapter,
        fromSync: Boolean,
        previousVersions: MutableMap<String, String>?,
        previousHashVersions: MutableMap<String, String>?,
        previousContactPhotoVersions: MutableMap<String, String>?,
        account: AccountInfoWithMeta
    ): List<ContactModification> {
        // The item count is refreshed first because it decides how many pages are launched; a
        // stale count could leave contacts beyond the last page unread.
        val updatedAccount = account.refreshItemsCount(adapter.context)
        val limit = SyncTools.setQueryLimit(updatedAccount.itemsCount)
        // Example: 2500 items with a limit of 1000 gives ceil(2.5) = 3 pages at offsets 0, 1000
        // and 2000; zero items gives no pages and an empty result.
        val iterations = ceil(updatedAccount.itemsCount.toDouble() / limit).toInt()
        // Leaves one processor free: 8 processors allow 7 pages at once, while 1 or 2 processors
        // still allow 1.
        val maxConcurrency = max(Runtime.getRuntime().availableProcessors() - 1, 1)
        val semaphore = Semaphore(maxConcurrency)
        // Each page sends its modifications into the channel as it finishes, so the collected list
        // is in completion order, not page or _id order; toList waits until every page has joined.
        return channelFlow {
            coroutineScope {
                (1..iterations).map { i ->
                    launch(Dispatchers.IO) {
                        semaphore.withPermit {
                            val offset = (i - 1) * limit
                            adapter.getModificationsWithLimitAndOffset(
                                fromSync,
                                previousVersions,
                                previousHashVersions,
                                previousContactPhotoVersions,
                                updatedAccount,
                                offset,
                                limit
                            ) { a: Long, b: Long -> 0 }.forEach { send(it) }
                        }
                    }
                }.joinAll()
            }
        }.toList()
    }

    // Returns the photo at photoUri as compressed bytes, or null on any failure, including an
    // unreadable stream or a stream that decodes to no bitmap.
    @Throws(IOException::class)
    fun getPhotoBytes(
        resolver: ContentResolver,
        photoUri: String,
        photoFileExtension: Bitmap.CompressFormat
    ): ByteArray? {
        var bytes: ByteArray? = null
        var inputStream: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            inputStream = resolver.openInputStream(Uri.parse(photoUri))
            bitmap = BitmapFactory.decodeStream(inputStream)
            // A null bitmap from decodeStream fails on !! and is caught below, so it ends as a
            // null result rather than an exception.
            bytes = getBytesFromBitmapWithCompress(bitmap!!, photoFileExtension)
        } catch (e: Exception) {
            return null
        } finally {
            inputStream?.close()
            // Recycling is done only after compression, because the byte array already holds a
            // copy of the image data.
            bitmap?.recycle()
        }
        return bytes
    }

    /**
     * Create Selection for query for contacts specific tables.
     * @param account account details
     * @return selection query
     */
    fun getRawContactsSelection(account: AccountInfo): ContentSelection {
        // Both name and type must be the string "null" or both be null for the no-account path; a
        // mix of one null and one set value reaches the else branch and fails on !!.
        val whereClause: String
        val whereArgs: Array<String>?
        if ((account.name == "null" && account.type == "null")
            || (account.name == null && account.type == null)
        ) {
            /**
             * Without an account, rows whose account name and type are NULL or empty are selected:
             * ifnull(value1, value2) returns value2 when value1 is NULL.
             */
            whereClause = String.format(
                "ifnull(%s, '') = '' AND ifnull(%s, '') = '' AND %s = 0",
                ContactsContract.RawContacts.ACCOUNT_NAME,  // "account_name"
                ContactsContract.RawContacts.ACCOUNT_TYPE,  // "account_type"
                ContactsContract.RawContacts.DELETED        // "deleted"
            )
            whereArgs = null
        } else {
            whereClause = Tools.Query.and(
                ContactsContract.RawContacts.ACCOUNT_NAME,  // "account_name"
                ContactsContract.RawContacts.ACCOUNT_TYPE,  // "account_type"
                ContactsContract.RawContacts.DELETED        // "deleted"
            )
            // Argument order must match the column order passed to Tools.Query.and.
            whereArgs = arrayOf(
                account.name!!,
                account.type!!,
                "0" // not in the trash can
            )
        }
        return ContentSelection(whereClause, whereArgs)
    }

    // Sums raw contact rows over all selected accounts; an account whose query returns a null
    // cursor adds nothing.
    fun getSelectedContactsCount(context: Context): Int {
        val sharedPrefs = Preferences(context)
        val accountInfoWithMetas =
            AccountsTools.filterAccounts(AccountsTools.getAccountList(sharedPrefs.accountListString))
        var count = 0
        accountInfoWithMetas?.forEach { account ->
            val selection = getRawContactsSelection(account)
            context.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID),
                selection.template,
                selection.arguments,
                null
            )?.use { cursor ->
                count += cursor.count
            }
        }
        return count
    }

    /**
     * Create Selection for query for contacts data table.
     * @param account account details
     * @return selection query
     */
    fun getSelection(account: AccountInfo): ContentSelection {
        // Same account rules as getRawContactsSelection but without the deleted filter, so trashed
        // rows stay included.
        val whereClause: String
        val whereArgs: Array<String>?
        if ((account.name == "null" && account.type == "null")
            || (account.name == null && account.type == null)
        ) {
            /**
             * Without an account, rows whose account name and type are NULL or empty are selected:
             * ifnull(value1, value2) returns value2 when value1 is NULL.
             */
            whereClause = String.format(
                "ifnull(%s, '') = '' AND ifnull(%s, '') = ''",
                ContactsContract.RawContacts.ACCOUNT_NAME,  // "account_name"
                ContactsContract.RawContacts.ACCOUNT_TYPE   // "account_type"
            )
            whereArgs = null
        } else {
            whereClause = Tools.Query.and(
                ContactsContract.RawContacts.ACCOUNT_NAME,  // "account_name"
                ContactsContract.RawContacts.ACCOUNT_TYPE   // "account_type"
            )
            whereArgs = arrayOf(
                account.name!!,
                account.type!!
            )
        }
        return ContentSelection(whereClause, whereArgs)
    }

    // ======================================================================================
    // HELPER METHODS
    // ======================================================================================
    fun hasContactsOnClient(context: Context): Boolean {
        // Decides from the stored itemsCount of each selected account without querying the
        // provider; a missing or empty account list gives false.
        val sharedPrefs = Preferences(context)
        val accounts =
            AccountsTools.getAccountList(sharedPrefs.accountListString) ?: return false
        val selectedAccounts = AccountsTools.filterAccounts(accounts) ?: return false
        selectedAccounts.forEach { selectedAccount ->
            if (selectedAccount.itemsCount > 0) return true
        }
        return false
    }

    // Swaps keys and values; if two keys shared a value, the later entry would win.
    fun invertMap(map: Map<Int, String>) = map.entries.associate { (k, v) -> v to k }

    // Returns a cursor with _id and version for one raw contact, or null when the query throws; an
    // empty sort order string is passed instead of null.
    fun queryContact(context: Context, account: AccountInfo, id: String): Cursor? {
        // Only name and type are copied into a fresh AccountInfo before building the selection.
        val selectionQuery =
            getContactSelection(AccountInfo(account.name, account.type), id)
        return try {
            context.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf("_id", "version"),
                selectionQuery.template, selectionQuery.arguments, ""
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Opens a cursor over the account's non-deleted raw contacts with the given columns and never
    // returns null; the caller owns and must close the cursor.
    fun queryContacts(
        resolver: ContentResolver,
        account: AccountInfo,
        selectedColumns: Array<String>
    ): Cursor {
        return try {
            val selection = getRawContactsSelection(account)
            return resolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                selectedColumns,
                selection.template,
                selection.arguments,
                null
            ) ?: throw StorageException(
                String.format(
                    "queryContacts(type:'%s', name:'%s') returned null cursor",
                    account.type, account.name
                )
            )
        } catch (error: Exception) {
            // SecurityException is rethrown unchanged so a missing contacts permission reaches the
            // caller as-is; every other failure becomes a StorageException naming the account type
            // and name.
            when (error) {
                is NullPointerException -> {
                    throw StorageException(
                        String.format(
                            "queryContacts(type:'%s', name:'%s') returned null cursor",
                            account.type, account.name
                        )
                    )
                }
                is IllegalArgumentException -> {
                    throw StorageException(
                        (String.format(
                            "queryContacts(type:'%s', name:'%s')",
                            account.type, account.name
                        ) + "/ cause: $error")
                    )
                }
                is SecurityException -> {
                    throw error
                }
                else -> {
                    throw StorageException(
                        (String.format(
                            "queryContacts(type:'%s', name:'%s')",
                            account.type, account.name
                        ) + "/ cause: $error")
                    )
                }
            }
        }
    }


    // Pages raw contacts for an account by appending LIMIT and OFFSET to the sort order. Example:
    // limit 500 and offset 1000 give " _id ASC LIMIT 500 OFFSET 1000", the 1001st to 1500th rows
    // in _id order. Ordering by _id keeps pages from overlapping while the rows do not change
    // between calls.
    fun queryContactsWithLimitsAndOffset(
        context: Context,
        account: AccountInfo, offset: Int,
        limit: Int
    ): Cursor {
        val selection = getRawContactsSelection(account)
        var cursor: Cursor? = null
        // The first attempt asks for all columns with a null projection; a failure is only logged
        // so the fixed projection can be tried next.
        try {
            cursor = context.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                null,
                selection.template,
                selection.arguments,
                " _id ASC LIMIT $limit OFFSET $offset"
            )
        } catch (e: Exception) {
            Log.i(Tools.LOG_TAG, "queryContactsWithLimitsAndOffset: Exception1! = $e}")
            e.printStackTrace()
        }
        // The retry runs when the first query threw or returned null, using the fixed projection
        // list of raw contact columns.
        if (cursor == null) {
            try {
                cursor = context.contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    projection,
                    selection.template,
                    selection.arguments,
                    " _id ASC LIMIT $limit OFFSET $offset"
                )
            } catch (e: Exception) {
                Log.i(Tools.LOG_TAG, "queryContactsWithLimitsAndOffset: Exception2! = $e")
                e.printStackTrace()
            }
        }
        return if (cursor == null) {
            throw StorageException(
                String.format(
                    "queryContactsWithLimitsAndOffset(type:'%s', name:'%s') returned null cursor",
                    account.type, account.name
                )
            )
        } else {
            cursor
        }
    }

    // Pages over phone data rows with no selection, so rows from every account are included; the
    // account appears only in the error message.
    @Throws(StorageException::class)
    fun queryContactsWithLimitsAndOffsetToBackUp(
        context: Context,
        account: AccountInfo, offset: Int,
        limit: Int
    ): Cursor {
        var cursor: Cursor? = null
        try {
            // As in queryContactsWithLimitsAndOffset, a null projection is tried first and
            // failures are dropped silently before the retry below.
            cursor = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                " _id ASC LIMIT $limit OFFSET $offset"
            )
        } catch (ignored: Exception) {
        }
        if (cursor == null) {
            try {
                cursor = context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    " _id ASC LIMIT $limit OFFSET $offset"
                )
            } catch (ignored: Exception) {
            }
        }
        return if (cursor == null) {
            throw StorageException(
                String.format(
                    "queryContactsWithLimitsAndOffsetToBackUp(type:'%s', name:'%s') returned null cursor",
                    account.type, account.name
                )
            )
        } else {
            cursor
        }
    }

    // Pairs a WHERE template with its arguments; arguments are null when the template already
    // holds its values.
    class ContentSelection(val template: String, val arguments: Array<String>?)
}
