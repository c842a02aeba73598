/*
 * Compares the device's raw contacts with stored per-contact version, content-hash and
 * photo-checksum maps to find created and updated contacts, applies incoming created, updated or
 * deleted contacts to the Contacts Provider, and keeps those maps in shared preferences. A scan
 * pages through one account's raw contacts with getModificationsWithLimitAndOffset; readRow
 * removes each contact it sees from the caller's maps and records version-only or hash-only
 * changes in updateContactVersions and addContactHashVersions. After modifications are applied and
 * their results are put in clientModificationResults and serverModificationResults,
 * computeAllVersionsNew merges all of these into fresh maps for each account, and saveVersionsInfo
 * persists them. getSavedVersionsInfo reads them back for the next run, so both must keep the same
 * "luid:value;..." string form.
 */
package com.pellera.android.api.contacts


import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.content.OperationApplicationException
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.util.Base64
import android.util.Log

import androidx.preference.PreferenceManager

import com.pellera.android.R
import com.pellera.android.app.AccountInfo
import com.pellera.android.app.AccountInfoWithMeta
import com.pellera.android.app.AllModificationsVersionsInfo
import com.pellera.android.app.Contact
import com.pellera.android.app.ContactModification
import com.pellera.android.app.ContactModificationResult
import com.pellera.android.app.MatchError
import com.pellera.android.app.ModificationResult
import com.pellera.android.app.ModificationType
import com.pellera.android.app.ModificationsVersions
import com.pellera.android.app.ModificationsVersionsString
import com.pellera.android.app.NoPermissionException
import com.pellera.android.app.PlatformException
import com.pellera.android.app.Preferences
import com.pellera.android.app.StorageException
import com.pellera.android.toolkit.CursorTools
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.Logger
import com.pellera.android.toolkit.Tools
import com.pellera.android.toolkit.Tools.LOG_TAG
import com.pellera.android.toolkit.Tools.dateFromAndroid
import com.pellera.android.toolkit.Tools.dateToAndroid

import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import kotlin.math.ceil

class ContactsSyncAdapter(val context: Context) {

	/**
	 * Shared-preference keys for the sync anchor and the three JSON-encoded per-account maps;
	 * deleteVersionsInfo, getSavedVersionsInfo and saveVersionsInfo all rely on these names.
	 */
	private val KEY_CONTACTS_ANCHOR = "ContactsAnchor"
	private val KEY_CONTACTS_VERSIONS = "ContactsVersions"
	private val KEY_CONTACTS_HASH_VERSIONS = "ContactsHashVersions"
	private val KEY_PHOTOS_VERSIONS = "PhotosVersions"

	private val resolver : ContentResolver = context.getContentResolver()
	private val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

	/**
	 * Metadata key under which readContact keeps the birthday string exactly as stored on the
	 * device, so insertContactData can write back the same string when the date is unchanged.
	 */
	private val BIRTHDAY_META = "android-birthday"

	/**
	 * Outcomes of applied modifications, read by computeAllVersionsNew; when both lists are empty
	 * it returns the saved versions untouched apart from the anchor.
	 */
	var clientModificationResults: List<ContactModificationResult> = ArrayList()
	var serverModificationResults: MutableList<ModificationResult> = ArrayList()

	/**
	 * Filled by readRow while scanning and merged per account in computeAllVersionsNew. The key is
	 * the raw contact id; the value is a new version whose content hash did not change, or a hash
	 * for a contact that had none stored, each paired with its account.
	 */
	var updateContactVersions = ConcurrentHashMap<String, Pair<String, AccountInfoWithMeta>>()
	var addContactHashVersions = ConcurrentHashMap<String, Pair<String, AccountInfoWithMeta>>()

	/**
	 * Inserts a new raw contact and all its data rows in one operation list and returns the new
	 * raw contact id. The account columns are set to null when the default account's name or type
	 * is the string "null", so the contact is stored without an account. A missing default account
	 * fails at the !! check.
	 */
	@Throws(NoPermissionException::class, PlatformException::class)
	private fun createContact(contact: Contact): String? {
		val defaultAccount = Preferences(context).defaultAccountInfoWithMeta
		val operation = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE , if (defaultAccount!!.type != "null") defaultAccount.type else null)
				.withValue(RawContacts.ACCOUNT_NAME , if (defaultAccount.name != "null") defaultAccount.name else null)

		// The raw contact insert must stay at index 0, because every data insert built with a null
		// contactId back-references result 0 for its RAW_CONTACT_ID.
		val operations = arrayOf(operation.build()) + insertContactData(null, contact)
		val results = Tools.applyBatchChunked(
				499,context,resolver,ContactsContract.AUTHORITY, operations)
		if (results.isEmpty()) throw PlatformException(
				context.getString(R.string.sync_error_sql),
				OperationApplicationException("Zero results for modification."))
		// The id is the last path segment of the URI returned by the raw contact insert; a result
		// without a URI yields null.
		return results[0].uri?.lastPathSegment
	}

	/**
	 * Deletes one raw contact by id and returns that id. A count of zero is only logged, so
	 * deleting a contact that is already gone still succeeds; more than one deleted row, or an
	 * IllegalArgumentException from the resolver, becomes a PlatformException.
	 */
	private fun deleteContact(id: String): String {
		Log.i(LOG_TAG, String.format("Deleting android raw contact (%s) ...", id))
		try {
			val count = resolver.delete(RawContacts.CONTENT_URI,	Tools.Query.and(RawContacts._ID), arrayOf(id))
			return when (count) {
				0 -> {Log.w(LOG_TAG, " ... raw contact not found"); id}
				1 -> {Log.i(LOG_TAG, " ... raw contact deleted"); id}
				else ->
					throw PlatformException(
							context.getString(R.string.sync_error_storage), OperationApplicationException(
							String.format("%d raw contacts (%s) deleted.", count, id)))
			}
		} catch (e: IllegalArgumentException) {
			throw PlatformException(
					context.getString(R.string.sync_error_storage), OperationApplicationException(
					String.format("Cannot delete raw contact (%s).", id)))
		}
	}

	/**
	 * Builds one delete operation for every data row of the raw contact. updateContact puts it
	 * ahead of the re-inserts so the contact's data is fully replaced.
	 */
	private fun deleteContactData(id: String): ContentProviderOperation {
		return ContentProviderOperation.newDelete(Data.CONTENT_URI)
			.withSelection(Tools.Query.and(Data.RAW_CONTACT_ID), arrayOf(id)).build()
	}

	/**
	 * Reads one page of the account's raw contacts and keeps only the rows that readRow reports as
	 * created or updated. The previous-version maps are changed in place: each contact seen is
	 * removed from them. The cursor is closed even if reading a row throws.
	 */
	private fun getModifications(
			forceFullData: Boolean,
			previousContactsVersions: MutableMap<String, String>?,
			previousContactsHashVersions: MutableMap<String, String>?,
			previousContactsPhotosVersions: MutableMap<String, String>?,
			account: AccountInfoWithMeta,
			offset: Int,
			limit: Int,
			notifyRow: (Long, Long) -> Unit): List<ContactModification> {

		val cursor = queryContactsWithLimitAndOffset(account, offset, limit)

		val list = ArrayList<ContactModification>()

		try {
			while (cursor.moveToNext()) {
				readRow(cursor, previousContactsVersions, previousContactsHashVersions,
						this, account, notifyRow, forceFullData, offset, previousContactsPhotosVersions)?.let {
					list.add(it) }
			}
		} finally {
			cursor.close()
		}
		return list
	}

	/**
	 * Decides whether one raw contact row is new, changed or unchanged. With null
	 * previousContactsVersions every row counts as created. Otherwise a stored version equal to
	 * the current one means unchanged. A differing version is checked against the stored content
	 * hash, so an edit that leaves the content the same is not reported. Returns null for
	 * unchanged rows.
	 */
	private fun readRow(cursor: Cursor, previousContactsVersions: MutableMap<String, String>?,
						previousContactsHashVersions: MutableMap<String, String>?,
						adapter: ContactsSyncAdapter, account: AccountInfoWithMeta,
						notifyRow: (Long, Long) -> Unit,
						forceFullData: Boolean, offset: Int,
						previousContactsPhotosVersions: MutableMap<String, String>?): ContactModification? {
		val luid = cursor.getString(cursor.getColumnIndex(RawContacts._ID))
		val version = cursor.getInt(cursor.getColumnIndex(RawContacts.VERSION)).toString()
		var type = ModificationType.created
		var contact: Contact? = null

		if (previousContactsVersions != null) {
			// The entries are removed rather than read, so whatever is left in the caller's maps
			// after a full scan belongs to contacts that no longer exist in this account.
			val previousVersion = previousContactsVersions.remove(luid)
			val previousChecksum = previousContactsHashVersions?.remove(luid)
			if (previousVersion != null) {
				if (version == previousVersion) {
					// Version unchanged but no hash stored: the hash is computed now and queued in
					// addContactHashVersions so later runs can use the hash check.
					if (previousChecksum == null) {
						contact = adapter.readContact(luid)
						val checksum = ContactsTools.getContactHash(contact)
						adapter.addContactHashVersions[luid] = Pair(checksum, account)
					}
					return null
				}
				// Example: stored version "3" and hash "abc", current version "4" and hash still
				// "abc". The row is skipped, and ("4", account) is queued in updateContactVersions
				// so the next run compares against version 4.
				if (previousChecksum != null) {
					contact = adapter.readContact(luid)
					val checksum = ContactsTools.getContactHash(contact)
					if (checksum == previousChecksum) {
						adapter.updateContactVersions[luid] = Pair(version, account)
						return null
					}
					contact.hash = checksum
					Logger.logEvent(adapter.context, "getModifications: Contact Id = $luid [previous hash = $previousChecksum / current hash = $checksum UPDATED!")
				}
				// Reached when the version changed and either no hash was stored or the hash
				// differs; a luid missing from the stored map stays created.
				type = ModificationType.updated
				Logger.logEvent(adapter.context, "getModifications: Contact Id = $luid [previous version = $previousVersion / current version = $version UPDATED!")
			}
		}
		// Progress is reported only for rows that produce a modification; skipped rows return
		// before this point.
		notifyRow(cursor.position.toLong(), cursor.count.toLong())
		// Without forceFullData the modification carries only its type and luid. Any contact
		// already read for the hash check is dropped.
		if (forceFullData) {
			if (contact == null) {
				contact = adapter.readContact(luid)
			}
		} else {
			contact = null
		}

		// One-based position across all pages: offset 500 and cursor position 0 give number 501.
		val number = cursor.position + offset + 1

		if (forceFullData) {
			contact!!.apply {
				this.account = account
				this.version = version
				if (this.hash == null) {
					this.hash = ContactsTools.getContactHash(this)
				}
				// The stored photo checksum is removed from its map as well, and the photo field
				// is reduced to what must be sent (see handleContactPhoto).
				photo = adapter.handleContactPhoto(this, previousContactsPhotosVersions?.remove(luid))
			}
		}

		return ContactModification(contact, type, number, luid)
	}

	/**
	 * Computes the checksum of the contact's first photo row. Bytes are loaded from PHOTO_URI and
	 * compressed as JPEG when a URI is present, otherwise taken from the PHOTO blob. It returns
	 * null when there is no photo row or any step throws.
	 */
	private fun getPhotoCheckSum(luid: String): String? {
		var cursor: Cursor? = null
		try {
			cursor = queryData(luid, Photo.CONTENT_ITEM_TYPE)
			if (!cursor.moveToFirst()) return null
			val photoUri = cursor.getString(cursor.getColumnIndex(Data.PHOTO_URI))
			val data = if (photoUri != null) {
				val resolver = context.contentResolver
				ContactsTools.getPhotoBytes(resolver, photoUri, Bitmap.CompressFormat.JPEG)
			} else cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO))
			return ContactsTools.createChecksum(data)
		} catch (e: Exception) {
			return null
		} finally {
			cursor?.close()
		}
	}

	/**
	 * Parses the stored JSON list into one map per account. Each version string has the form
	 * "luid:value;luid:value", and empty segments are skipped, so "12:3;15:7;" becomes {12=3,
	 * 15=7}.
	 */
	private fun getVersions(json: String): ArrayList<ModificationsVersions> {
		val list = GsonTools.parseJsonModificationVersionsInfo(json)
		val mapList = ArrayList<ModificationsVersions>()
		list!!.forEach{
			val version = it.version;  if (version != null) {
				val map = version.split(";")
					.filter { it.isNotEmpty() }
					.map { it.split(":") }
					.associate {
						// A segment without exactly one colon, or an entry whose version is null,
						// throws MatchError; getSavedVersionsInfo turns that into an empty result.
						if (it.count() == 2) it[0] to it[1] else
							throw MatchError("Incorrect preferences")
					}.toMutableMap()
				mapList.add(ModificationsVersions(it.account, map))
			} else throw MatchError("Incorrect preferences")
		}
		return mapList
	}

	/**
	 * Returns the photo field to send, in one of three states. When the contact has a photo, it
	 * returns the Base64 photo if its checksum differs from the stored one, otherwise null for
	 * unchanged. When the contact has no photo, it returns "" if a checksum was stored (the photo
	 * was removed) and null if there was never one.
	 */
	private fun handleContactPhoto(contact: Contact, checksum: String?): String? {
		contact.photoChecksum?.let {return if (it != checksum) contact.photo else null }
		return if (checksum != null) "" else null
	}

	private fun insertAddress(contactId: String?, address: Contact.Companion.Address): ContentProviderOperation {
		return insertContactItem(
				StructuredPostal.CONTENT_ITEM_TYPE, contactId, address, ContactsTools.toPostalTypes)
				.withValue(StructuredPostal.STREET, address.street)
				.withValue(StructuredPostal.CITY, address.city)
				.withValue(StructuredPostal.POSTCODE, address.code)
				.withValue(StructuredPostal.REGION, address.region)
				.withValue(StructuredPostal.COUNTRY, address.country)
				.withValue(StructuredPostal.POBOX, address.pobox)
				.withValue(StructuredPostal.NEIGHBORHOOD, address.extended)
				.build()
	}

	/**
	 * Builds insert operations for all of a contact's data rows. A null contactId makes each row
	 * back-reference operation 0 of the same batch, as createContact needs. The name row is always
	 * written, even when every name field is null; the other single-valued kinds are written only
	 * when present, and the multi-valued kinds once per item.
	 */
	private fun insertContactData(contactId: String?, contact: Contact): Array<ContentProviderOperation> {
		//names
		var operations = arrayOf(insertPrimaryData(StructuredName.CONTENT_ITEM_TYPE, contactId)
			.withValue(StructuredName.GIVEN_NAME, contact.firstName)
			.withValue(StructuredName.FAMILY_NAME, contact.lastName)
			.withValue(StructuredName.PREFIX, contact.namePrefix)
			.withValue(StructuredName.SUFFIX, contact.nameSuffix)
			.withValue(StructuredName.MIDDLE_NAME, contact.otherName)
			.build())

		//nickname
		if (contact.nickName != null)
			operations += insertPrimaryData(Nickname.CONTENT_ITEM_TYPE, contactId)
				.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT)
				.withValue(Nickname.NAME, contact.nickName)
				.build()

		//note
		if (contact.note != null)
			operations += insertPrimaryData(Note.CONTENT_ITEM_TYPE, contactId)
				.withValue(Note.NOTE, contact.note)
				.build()

		//birthday
		if (contact.birthday != null) {
			var metaBirthday: String? = null
			// A contact with a birthday must have non-null metadata, or the !! check throws;
			// readContact always sets an empty map.
			contact.metadata!!.let { metaBirthday = it[BIRTHDAY_META] }
			val metaDate = metaBirthday?.let { date -> try
				{ dateFromAndroid(date) } catch (e: Exception) {null}}
			// keep the original Android date string unless the birthday itself has changed
			if (metaDate != contact.birthday)
				// Example: metadata holds a stored string that parses to the same date as
				// contact.birthday, so that string is written unchanged; if the dates differ or
				// parsing fails, the birthday is formatted anew with dateToAndroid.
				metaBirthday = dateToAndroid(contact.birthday!!)
			operations += insertPrimaryData(Event.CONTENT_ITEM_TYPE, contactId)
				.withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
				.withValue(Event.START_DATE, metaBirthday)
				.build()
		}

		//organization
		if (contact.organization != null || contact.department != null || contact.title != null)
			operations += insertPrimaryData(Organization.CONTENT_ITEM_TYPE, contactId)
				.withValue(Organization.TYPE, Organization.TYPE_WORK)
				.withValue(Organization.COMPANY, contact.organization)
				.withValue(Organization.DEPARTMENT, contact.department)
				.withValue(Organization.TITLE, contact.title)
				.build()

		//photo
		if (contact.photo != null) {
			// The photo is expected as Base64; Base64.decode throws IllegalArgumentException on
			// malformed input, which ends the whole build.
			val bytes = Base64.decode(contact.photo, Base64.DEFAULT)
			if (bytes != null)
				operations += insertPrimaryData(Photo.CONTENT_ITEM_TYPE, contactId)
					.withValue(Photo.PHOTO, bytes)
					.build()
		}

		//multi fields
		contact.phones?.forEach{operations += insertPhone(contactId, it)}
		// Each item gets its own row, and its preferred flag decides IS_PRIMARY and
		// IS_SUPER_PRIMARY in insertContactItem.
		contact.emails?.forEach{operations += insertEmail(contactId, it)}
		contact.addresses?.forEach{operations += insertAddress(contactId, it)}
		contact.urls?.forEach{operations += insertUrl(contactId, it)}

		return operations
	}

	/**
	 * Starts a data insert for a multi-valued item and sets the provider's type columns. Type keys
	 * are looked up lowercased, so "Work" matches the key "work". A known type stores its id in
	 * DATA2. An unknown type, or one that maps to 0, stores 0 in DATA2 and the original text in
	 * DATA3, which is the provider's custom-label form. A null type stores null in DATA2.
	 */
	private fun insertContactItem(contentType: String, contactId: String?, item: Contact.Companion.ContactItem,
			typeMapping: Map<String, Int>)
	: ContentProviderOperation.Builder {
		val d = insertData(contentType, contactId)
				.withValue(Data.IS_PRIMARY, if (item.preferred) 1 else 0)
				.withValue(Data.IS_SUPER_PRIMARY, if (item.preferred) 1 else 0)
		// item.type may be a String, null or a list of strings (addresses are read back as a
		// one-element list); for a list only the first element is used, and an empty list throws.
		val type = when (item.type) {
			is String -> item.type.toString()
			null -> null
			else -> (item.type as ArrayList<String>)[0]}

		if (type != null) {
			val typeId = typeMapping[type.lowercase(Locale.getDefault())]
			return if (typeId == null || typeId == 0)
				d.withValue(Data.DATA2, 0).withValue(Data.DATA3, type)
			else d.withValue(Data.DATA2, typeId)
		}
		return d.withValue(Data.DATA2, null)
	}

	/**
	 * Every data row needs RAW_CONTACT_ID: a new contact takes it from result 0 of the batch, an
	 * existing one from its id.
	 */
	private fun insertData(contentType: String, contactId: String?)
	: ContentProviderOperation.Builder {
		val d = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValue(Data.MIMETYPE, contentType)
		return if (contactId == null) {
			d.withValueBackReference(Data.RAW_CONTACT_ID, 0)
		} else d.withValue(Data.RAW_CONTACT_ID, contactId)
	}

	private fun insertEmail(contactId: String?, item: Contact.Companion.Email): ContentProviderOperation {
		return insertContactItem(
				Email.CONTENT_ITEM_TYPE, contactId, item, ContactsTools.toEmailTypes)
				.withValue(Email.DATA, item.address)
				.build()
	}

	private fun insertPhone(contactId: String?, item: Contact.Companion.Phone): ContentProviderOperation {
		return insertContactItem(
				Phone.CONTENT_ITEM_TYPE, contactId, item, ContactsTools.toPhoneTypes)
				.withValue(Phone.NUMBER, item.number)
				.build()
	}

	/**
	 * Single-valued kinds (name, nickname, note, birthday, organization, photo) are always written
	 * as primary and super primary.
	 */
	private fun insertPrimaryData(contentType: String, contactId: String?)
	: ContentProviderOperation.Builder {
		return insertData(contentType, contactId)
				.withValue(Data.IS_PRIMARY, 1)
				.withValue(Data.IS_SUPER_PRIMARY, 1)
	}

	private fun insertUrl(contactId: String?, item: Contact.Companion.Url): ContentProviderOperation {
		return insertContactItem(
				Website.CONTENT_ITEM_TYPE, contactId, item, ContactsTools.toWebsiteTypes)
				.withValue(Website.URL, item.uri)
				.build()
	}

	/**
	 * Applies one local result to the account's version maps. A deletion drops the luid from all
	 * three maps. Other results set each of version, hash and photo checksum only when that value
	 * is non-null, so a missing value keeps the old entry. It runs concurrently for many results,
	 * which is why the maps are ConcurrentHashMap.
	 */
	internal fun processClientModification(clientModification: ContactModificationResult,
										   contactsVersions: ConcurrentHashMap<String, String>,
										   contactsHashVersions: ConcurrentHashMap<String, String>,
										   contactsPhotosVersions: ConcurrentHashMap<String, String>) {
		if (clientModification.type == ModificationType.deleted) {
			clientModification.luid?.let {
				contactsVersions.remove(it)
				contactsHashVersions.remove(it)
				contactsPhotosVersions.remove(it) } }
		else {
			clientModification.luid?.let {
				clientModification.version?.let { version -> contactsVersions[it] = version }
				clientModification.hashVersion?.let { hashVersion -> contactsHashVersions[it] = hashVersion }
				clientModification.photoChecksum?.let { photoCheckSum -> contactsPhotosVersions[it] = photoCheckSum }
			}
		}
	}

	/**
	 * Applies one incoming result to the account's version maps. A deletion drops the luid from
	 * all three maps and returns without reporting progress. Otherwise the raw contact is read
	 * back from the provider, and its current version, content hash and photo checksum are stored,
	 * so the next scan does not report the change just written as a local edit.
	 */
	internal fun processServerModification(account: AccountInfoWithMeta, modification: ModificationResult,
										   contactsVersions: ConcurrentHashMap<String, String>,
										   contactsHashVersions: ConcurrentHashMap<String, String>,
										   contactsPhotoVersions: ConcurrentHashMap<String, String>,
										   notifyRow: (Long, Long) -> Unit) {
		if (modification.type == ModificationType.deleted) {
			modification.luid?.let {
				contactsVersions.remove(it)
				contactsHashVersions.remove(it)
				contactsPhotoVersions.remove(it) }
			return
		} else {
			// A non-deletion result must carry a luid. If the query finds no row in this account,
			// the maps are left unchanged but progress is still reported.
			queryContact(account, modification.luid!!)?.use { cursor ->
				while (cursor.moveToNext()) {
					val luid = cursor.getString(cursor.getColumnIndex(RawContacts._ID))
					contactsVersions[luid] = cursor.getInt(cursor.getColumnIndex(RawContacts.VERSION)).toString()
					val contact = readContact(luid)
					ContactsTools.getContactHash(contact)?.let { contactsHashVersions[luid] = it }
					getPhotoCheckSum(luid)?.let { contactsPhotoVersions[luid] = it }
				}
			}
		}
		// Progress is the modification's number against the total count of incoming results.
		notifyRow(modification.number.toLong(), serverModificationResults.size.toLong())
	}

	private fun queryContact(account: AccountInfo, luid: String): Cursor? {
		return ContactsTools.queryContact(context, account, luid)
	}

	private fun queryContactsWithLimitAndOffset(account: AccountInfoWithMeta, offset: Int, limit : Int): Cursor
	{
		return ContactsTools.queryContactsWithLimitsAndOffset(context, account, offset, limit)
	}

	/**
	 * Reads every postal address row of the raw contact. Unlike phones, emails and URLs, the
	 * address type is wrapped in a one-element list.
	 */
	private fun readAddresses(contactId: String): Array<Contact.Companion.Address> {
		var addresses = arrayOf<Contact.Companion.Address>()
		val cursor = queryData(contactId, StructuredPostal.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursor) {

			override fun readRow() {
				val address = Contact.Companion.Address()
				address.street = getString(StructuredPostal.STREET)
				address.city = getString(StructuredPostal.CITY)
				address.code = getString(StructuredPostal.POSTCODE)
				address.region = getString(StructuredPostal.REGION)
				address.country = getString(StructuredPostal.COUNTRY)
				address.pobox = getString(StructuredPostal.POBOX)
				address.extended = getString(StructuredPostal.NEIGHBORHOOD)
				address.preferred = getBoolean(Data.IS_PRIMARY)
				address.type = arrayListOf(getType(cursor, ContactsTools.fromPostalTypes))
				addresses += address
			}
		})
		return addresses
	}

	/**
	 * Loads a raw contact's data rows into a Contact, one query per MIME type. Single-valued kinds
	 * take a row only when it is primary or the only row of its kind. With several qualifying rows
	 * the last one read wins, and with several rows and none primary the field stays null.
	 */
	private fun readContact(rawId: String): Contact {
		val contact = Contact()
		contact.metadata = mutableMapOf()

		// names
		val cursorName = queryData(rawId, StructuredName.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursorName) {
			override fun readRow() {
				if (!getBoolean(Data.IS_PRIMARY) && size() != 1) return
				contact.firstName = getString(StructuredName.GIVEN_NAME)
				contact.lastName = getString(StructuredName.FAMILY_NAME)
				contact.namePrefix = getString(StructuredName.PREFIX)
				contact.nameSuffix = getString(StructuredName.SUFFIX)
				contact.otherName = getString(StructuredName.MIDDLE_NAME)
			}
		})

		//nickname
		val cursorNickname = queryData(rawId, Nickname.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursorNickname) {
			override fun readRow() {
				val name = getString(Nickname.NAME)
				// Only default-type nicknames are kept; others are ignored even when they are the
				// only nickname.
				if (getInt(Nickname.TYPE) != Nickname.TYPE_DEFAULT) return
				contact.nickName = name
			}
		})

		//organization
		val cursorOrganization = queryData(rawId, Organization.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursorOrganization) {
			override fun readRow() {
				if (!getBoolean(Data.IS_PRIMARY) && size() != 1) return
				contact.organization = getString(Organization.COMPANY)
				contact.department = getString(Organization.DEPARTMENT)
				contact.title = getString(Organization.TITLE)
			}
		})

		//event (birth)
		val cursorEvent = queryData(rawId, Event.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursorEvent) {
			override fun readRow() {
				if ((getInt(Event.TYPE) != Event.TYPE_BIRTHDAY)) return
				// The raw date string is kept in metadata even when it cannot be parsed; birthday
				// is then null, so a later write-back drops the event row.
				getString(Event.START_DATE)?.let {date ->
					contact.metadata!![BIRTHDAY_META] = date
					var converted: Date? = null
					try { converted = dateFromAndroid(date) } catch (e: Exception) {
						Log.w( LOG_TAG, String.format("Birthday format '%s' in contact '%s' (luid=%s) is not supported it will be deleted.",
								date, contact.firstName + " " + contact.lastName, rawId), e)
					}
					contact.birthday = converted
				}
			}
		})

		//note
		val cursorNote = queryData(rawId, Note.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursorNote) {
			override fun readRow() {
				if (!getBoolean(Data.IS_PRIMARY) && size() != 1) return
				contact.note = getString(Note.NOTE)
			}
		})

		//photo
		val cursorPhoto = queryData(rawId, Photo.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursorPhoto) {

			override fun readRow() {
				var data: ByteArray? = null
				// When loading through PHOTO_URI throws, the stored blob is used instead; when
				// neither gives bytes, photo and photoChecksum stay null.
				if (!getBoolean(Data.IS_PRIMARY) && size() != 1) return
				try {
					val photoUri = getString(Data.PHOTO_URI)
					data = if (photoUri != null) {
						val resolver = context.contentResolver
						ContactsTools.getPhotoBytes(resolver, photoUri, Bitmap.CompressFormat.JPEG)
					} else getBlob(Photo.PHOTO)
				} catch (e: Exception) { data = getBlob(Photo.PHOTO) }
				// The checksum comes from the same bytes as the encoded photo, which keeps it
				// comparable with getPhotoCheckSum for URI-backed photos.
				data?.let {
					contact.photo = ContactsTools.encodeBase64(it)
					contact.photoChecksum = ContactsTools.createChecksum(it)
				}
			}
		})

		//mult fields
		contact.phones = readPhones(rawId)
		contact.emails = readEmails(rawId)
		contact.addresses = readAddresses(rawId)
		contact.urls = readUrls(rawId)

		return contact
	}

	/**
	 * Reads all email rows; the type label comes from getType, so each email gets a label and an
	 * unmapped one with no custom label becomes "Other".
	 */
	private fun readEmails(contactId: String): Array<Contact.Companion.Email> {
		var emails = arrayOf<Contact.Companion.Email>()
		val cursor = queryData(contactId, Email.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursor) {

			override fun readRow() {
				val email = Contact.Companion.Email()
				email.address = getString(Email.ADDRESS)
				email.preferred = getBoolean(Data.IS_PRIMARY)
				email.type = getType(cursor, ContactsTools.fromEmailTypes)
				emails += email
			}
		})
		return emails
	}

	private fun readPhones(contactId: String): Array<Contact.Companion.Phone> {
		var phones = arrayOf<Contact.Companion.Phone>()
		val cursor = queryData(contactId, Phone.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursor) {

			override fun readRow() {
				val phone = Contact.Companion.Phone()
				phone.number = getString(Phone.NUMBER)
				phone.preferred = getBoolean(Data.IS_PRIMARY)
				phone.type = getType(cursor, ContactsTools.fromPhoneTypes)
				phones += phone
			}
		})
		return phones
	}

	private fun readUrls(contactId: String): Array<Contact.Companion.Url> {
		var urls = arrayOf<Contact.Companion.Url>()
		val cursor = queryData(contactId, Website.CONTENT_ITEM_TYPE)
		CursorTools.read(object : CursorTools.CursorReader(cursor) {

			override fun readRow() {
				val url = Contact.Companion.Url()
				url.uri = getString(Website.URL)
				url.preferred = getBoolean(Data.IS_PRIMARY)
				url.type = getType(cursor, ContactsTools.fromWebsiteTypes)
				urls += url
			}
		})
		return urls
	}

	/**
	 * Replaces a raw contact's data: one batch deletes every data row, then inserts all rows again
	 * from the contact. The delete must come first, or it would also remove the rows just
	 * inserted. The logged count includes the delete operation.
	 */
	@Throws(NoPermissionException::class, PlatformException::class)
	private fun updateContact(id: String, contact: Contact): String {
		Log.i(LOG_TAG, String.format("Updating android raw contact (%s) ...", id))
		val ops = arrayOf(deleteContactData(id)) + insertContactData(id, contact)
		val results = Tools.applyBatchChunked(
				499,context,resolver,ContactsContract.AUTHORITY, ops)
		Log.i(LOG_TAG, String.format(" ... %d data items removed and created", results.size))
		return id
	}

	/**
	 * Dispatches on the modification type and attaches the resulting luid. Created and updated
	 * modifications require a contact, and updated and deleted ones require a luid. A create whose
	 * insert returned no URI passes a null luid.
	 */
	@Throws(NoPermissionException::class, PlatformException::class)
	fun applyModification(modification: ContactModification): ModificationResult {
		val luid: String? = when (modification.type) {
			ModificationType.created -> createContact(modification.contact!!)
			ModificationType.updated -> updateContact(modification.luid!!, modification.contact!!)
			ModificationType.deleted -> deleteContact(modification.luid!!) }
		return modification.toResultWithLuid(luid)
	}

	/**
	 * Builds the version state to save after a sync, one entry per account. Each account starts
	 * from copies of its saved maps. Client results for that account and all server results are
	 * applied concurrently on the IO dispatcher, then the pending version-only and hash-only
	 * entries from the scan are merged in. Each account's item count is refreshed before it is
	 * stored.
	 */
	suspend fun computeAllVersionsNew(anchor: String?, accounts: Array<AccountInfoWithMeta>, notifyRow: (Long, Long) -> Unit): AllModificationsVersionsInfo = coroutineScope {
		val previousVersionsInfo = getSavedVersionsInfo()
		// Nothing was applied, so the saved maps are returned as they are with the new anchor.
		// Entries queued in updateContactVersions or addContactHashVersions are not merged in this
		// case.
		if (clientModificationResults.isEmpty() && serverModificationResults.isEmpty()) {
			return@coroutineScope AllModificationsVersionsInfo(anchor, previousVersionsInfo.contactVersions,
				previousVersionsInfo.contactHashVersions, previousVersionsInfo.contactPhotoVersions) }

		val finalContactsVersions = mutableListOf<ModificationsVersions>()
		val finalContactsHashVersions = mutableListOf<ModificationsVersions>()
		val finalContactsPhotosVersions = mutableListOf<ModificationsVersions>()

		for (account in accounts) {
			val previousContactVersionsFromSettings = previousVersionsInfo.contactVersions
				?.firstOrNull { it.account.name == account.name && it.account.type == account.type }
			val previousContactHashVersionsFromSettings = previousVersionsInfo.contactHashVersions
				?.firstOrNull { it.account.name == account.name && it.account.type == account.type }
			val previousContactPhotosVersionsFromSettings = previousVersionsInfo.contactPhotoVersions
				?.firstOrNull { it.account.name == account.name && it.account.type == account.type }

			// Copies are taken so concurrent jobs can write safely; an account with nothing saved
			// starts from empty maps.
			val versionMap = previousContactVersionsFromSettings?.version
				?.let { ConcurrentHashMap(it) } ?: ConcurrentHashMap()
			val hashVersionMap = previousContactHashVersionsFromSettings?.version
				?.let { ConcurrentHashMap(it) } ?: ConcurrentHashMap()
			val contactsPhotosVersionMap = previousContactPhotosVersionsFromSettings?.version
				?.let { ConcurrentHashMap(it) } ?: ConcurrentHashMap()

			// Client results are filtered by account name and type, but server results below are
			// not. Each server result is processed once for every account, and the query in
			// processServerModification is given the current account.
			val clientJobs = clientModificationResults.filter { it.account?.name == account.name && it.account?.type == account.type }
				.map { contactModificationResult ->
					async(Dispatchers.IO) {
						processClientModification(
							contactModificationResult,
							versionMap,
							hashVersionMap,
							contactsPhotosVersionMap
						)
					}
				}
			val serverJobs = serverModificationResults.map { serverModification ->
				async(Dispatchers.IO) {
					processServerModification(account, serverModification,
						versionMap,
						hashVersionMap,
						contactsPhotosVersionMap,
						notifyRow)
				}
			}
			// Both groups must finish before the merges below, because they write the same maps.
			clientJobs.awaitAll()
			serverJobs.awaitAll()

			// contacts whose version changed but whose content hash did not
			for ((luid, versionWithAccount) in updateContactVersions) {
				if (versionWithAccount.second.name == account.name && versionWithAccount.second.type == account.type) {
					versionMap[luid] = versionWithAccount.first
				}
			}
			// hashes computed for contacts that had none stored yet
			for ((luid, hashWithAccount) in addContactHashVersions) {
				// A queued hash is not applied when the luid already has a hash, so a value just
				// written by the jobs above is kept.
				if (hashWithAccount.second.name == account.name && hashWithAccount.second.type == account.type
						&& !hashVersionMap.containsKey(luid)) {
					hashVersionMap[luid] = hashWithAccount.first
				}
			}

			// The refreshed account object is stored with all three maps, so the saved state
			// carries the account's current item count.
			val accountWithItemsCount = account.refreshItemsCount(context)

			finalContactsVersions.add(ModificationsVersions(accountWithItemsCount, versionMap))
			finalContactsHashVersions.add(ModificationsVersions(accountWithItemsCount, hashVersionMap))
			finalContactsPhotosVersions.add(ModificationsVersions(accountWithItemsCount, contactsPhotosVersionMap))
		}
		return@coroutineScope AllModificationsVersionsInfo(anchor, finalContactsVersions, finalContactsHashVersions, finalContactsPhotosVersions)
	}

	/**
	 * Deletes every raw contact of the given accounts in passes of up to 500 rows and reports the
	 * running total against the sum of the accounts' item counts. If anything throws, it falls
	 * back to deleting contact by contact for every account, starting again from the first.
	 */
	fun deleteAll(accounts: Array<AccountInfoWithMeta>, notifyRow: (Long, Long) -> Unit)
	{
		val itemsCount = accounts.sumOf { it.itemsCount }
		var deletedTotal = 0L
		try {
			accounts.forEach { account ->
				var parts = (account.itemsCount.toDouble() / 500).let { ceil(it).toInt() }
				// The pass count is ceil(itemsCount / 500): 1234 items give 3 passes, and 0 items
				// give none.
				var counter = 0
				// An empty account still reports (1, 1) so progress reaches completion.
				if (parts == 0) {
					notifyRow(1L, 1L)
				} else {
					for (part in 1..parts) {
						// LIMIT 500 is appended to the selection itself. Accounts whose name or
						// type is "null" are matched by empty or null account columns and need no
						// arguments; others are matched by name and type and only rows with
						// deleted = 0.
						val where = if (account.name != "null" && account.type != "null") "account_name = ? AND account_type = ? AND deleted = ? LIMIT 500"
							else String.format("ifnull(%s, '') = '' AND ifnull(%s, '') = '' AND %s = 0 LIMIT %s",
								RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DELETED, 500)
						val deleted = resolver.delete(RawContacts.CONTENT_URI, where,
							if (account.name != "null" && account.type != "null")
								arrayOf(account.name, account.type, "0") else null
						)
						counter += deleted
						deletedTotal += deleted
						notifyRow(deletedTotal, itemsCount.toLong())
						Log.i(LOG_TAG, String.format("Deleting of multiple contacts: %s/%s part deleted [count = %d]",part, parts, deleted))
					}
				}
				Log.i(LOG_TAG, String.format("Deleting of multiple contacts [count = %d] finished!", counter))
			}
		} catch (deleteAllThrowable: Throwable) {
			// The fallback counts rows from zero again and goes back over accounts that were
			// already cleared before the failure.
			Log.w(LOG_TAG, "Deleting multiple contacts failed, trying to delete contacts one by one ...")
			deleteAllThrowable.printStackTrace()

			var row = 0L
			accounts.forEach { acc ->
				Log.i(LOG_TAG, String.format("Deleting %d contacts from account '%s'", acc.itemsCount, acc.name))

				var parts = (acc.itemsCount.toDouble() / 500).let { ceil(it).toInt() }
				// An account with no items is skipped and reports no progress.
				if (parts == 0) return@forEach

				for (part in 1..parts) {
					// Each pass always reads from offset 0, so it moves forward only if contacts
					// deleted in the last pass are no longer returned by this query.
					val cursor = queryContactsWithLimitAndOffset(acc, 0, 500)

					try {
						while (cursor.moveToNext()) {
							val luid = cursor.getString(cursor.getColumnIndex(RawContacts._ID))
							deleteContact(luid)
							row += 1
							notifyRow(row, itemsCount.toLong())
						}
					} finally {
						cursor.close()
					}
				}
			}
		}
	}

	/**
	 * Removes the anchor and all three version maps, so the next getSavedVersionsInfo returns an
	 * all-null result. apply() writes to disk asynchronously.
	 */
	fun deleteVersionsInfo() {
		val editor = prefs.edit()
		editor.remove(KEY_CONTACTS_ANCHOR)
		editor.remove(KEY_CONTACTS_VERSIONS)
		editor.remove(KEY_CONTACTS_HASH_VERSIONS)
		editor.remove(KEY_PHOTOS_VERSIONS)
		editor.apply()
	}

	fun getModificationsWithLimitAndOffset(forceFullData: Boolean,
		contactsVersions: MutableMap<String, String>?,
		contactsHashVersions: MutableMap<String, String>?,
		photosVersions: MutableMap<String, String>?,
		account: AccountInfoWithMeta, offset: Int, limit: Int,
		notifyRow: (Long, Long) -> Unit): List<ContactModification>
	{
		return getModifications(forceFullData, contactsVersions, contactsHashVersions,
				photosVersions, account, offset, limit, notifyRow)
	}

	/**
	 * Loads the anchor and the three per-account maps. The contact versions and photo versions
	 * must be present, while the hash versions may be absent and come back as null. A missing
	 * required entry, bad map text (MatchError) or a NullPointerException during parsing gives an
	 * all-null result, which callers treat as having no saved state.
	 */
	fun getSavedVersionsInfo(): AllModificationsVersionsInfo {
		try {
			val anchor = prefs.getString(KEY_CONTACTS_ANCHOR, null)
			val contactsVersionsInfo = prefs.getString(KEY_CONTACTS_VERSIONS, null)
			val contactsHashVersionsInfo = prefs.getString(KEY_CONTACTS_HASH_VERSIONS, null)
			val contactsPhotosVersionsInfo = prefs.getString(KEY_PHOTOS_VERSIONS, null)

			val contactsVersions = if (contactsVersionsInfo != null) getVersions(contactsVersionsInfo) else throw MatchError("Incorrect version preferences")
			val contactsHashVersions = contactsHashVersionsInfo?.let { getVersions(it) }
			val contactsPhotosVersions = if (contactsPhotosVersionsInfo != null) getVersions(contactsPhotosVersionsInfo) else throw MatchError("Incorrect photo version preferences")

			return AllModificationsVersionsInfo(anchor, contactsVersions, contactsHashVersions, contactsPhotosVersions)
		} catch (e1: MatchError) {
			Log.w( "SyncTool", "AllContactsSyncAdapter: getSavedVersionsInfo > MatchError", e1)
		} catch (e2: NullPointerException) {
			Log.w( "SyncTool", "AllContactsSyncAdapter: getSavedVersionsInfo > NullPointerException(IllegalStateException)", e2)
		}
		return AllModificationsVersionsInfo(null, null, null, null)
	}

	/**
	 * Resolves the label for a multi-valued row: the mapped name for the numeric DATA2 type if
	 * there is one, otherwise the DATA3 label, otherwise "Other".
	 */
	fun getType(cursor: Cursor, mapping: Map<Int, String>): String {
		val value = cursor.getInt(cursor.getColumnIndex(Data.DATA2))
		var type = cursor.getString(cursor.getColumnIndex(Data.DATA3))
		mapping[value]?.let {type = it}
		return type ?: "Other"
	}

	/**
	 * Queries all data rows of one MIME type for a raw contact, with the raw contact id and MIME
	 * type as the selection arguments. A null cursor from the resolver becomes a StorageException,
	 * so callers always get a cursor.
	 */
	fun queryData(rawId: String, contentType: String): Cursor {
		return resolver.query(Data.CONTENT_URI, null,
				Tools.Query.and(Data.RAW_CONTACT_ID, Data.MIMETYPE), arrayOf(rawId, contentType), null)
				?: throw StorageException(String.format(
						"queryData(rawId:'%s', contentType:'%s') returned null cursor", rawId, contentType))
	}

	/**
	 * Writes the anchor and the three per-account maps in the string form getVersions reads back.
	 * Each entry becomes "key:value" joined with ";", so {12=3, 15=7} is stored as "12:3;15:7".
	 * Each account's version map must be non-null.
	 */
	fun saveVersionsInfo(currentVersions: AllModificationsVersionsInfo) {
		val editor = prefs.edit()

		val finalContactsVersions = mutableListOf<ModificationsVersionsString>()
		val finalContactsHashVersions = mutableListOf<ModificationsVersionsString>()
		val finalContactsPhotosVersions = mutableListOf<ModificationsVersionsString>()

		currentVersions.contactVersions?.forEach{ finalContactsVersions.add(ModificationsVersionsString(it.account,
			it.version!!.map{pair -> String.format("%s:%s",pair.key, pair.value)}.joinToString(";"))) }
		currentVersions.contactHashVersions?.forEach{ finalContactsHashVersions.add(ModificationsVersionsString(it.account,
			it.version!!.map{pair -> String.format("%s:%s",pair.key, pair.value)}.joinToString(";"))) }
		currentVersions.contactPhotoVersions?.forEach{ finalContactsPhotosVersions.add(ModificationsVersionsString(it.account,
			it.version!!.map{pair -> String.format("%s:%s",pair.key, pair.value)}.joinToString(";"))) }

		val contactsVersionsInfo = GsonTools.createJsonFromSimplyData(finalContactsVersions)
		val contactsHashVersionsInfo = GsonTools.createJsonFromSimplyData(finalContactsHashVersions)
		val contactsPhotosVersionsInfo = GsonTools.createJsonFromSimplyData(finalContactsPhotosVersions)

		// All four values go into one editor and one apply(), so they are stored together.
		editor.putString(KEY_CONTACTS_ANCHOR, currentVersions.anchor)
		editor.putString(KEY_CONTACTS_VERSIONS, contactsVersionsInfo)
		editor.putString(KEY_CONTACTS_HASH_VERSIONS, contactsHashVersionsInfo)
		editor.putString(KEY_PHOTOS_VERSIONS, contactsPhotosVersionsInfo)
		editor.apply()
	}
}
