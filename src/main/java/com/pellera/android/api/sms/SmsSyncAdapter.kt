/*
 * Compares the rows of the device's SMS provider with a saved map from message id to date string,
 * to report which messages are new or changed. getModificationsWithLimitAndOffset reads one page
 * of rows and builds a modification for each new or changed row. Each id it meets is removed from
 * the caller's versions map, so ids still in the map afterwards were not met in that page.
 * computeVersions applies clientModificationResults to a copy of the saved map. saveVersionsInfo
 * and getSavedVersionsInfo store that map and an anchor in the default shared preferences.
 * createSms inserts a message.
 */
package com.pellera.android.api.sms

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri

import androidx.preference.PreferenceManager

import com.pellera.android.app.MatchError
import com.pellera.android.app.ModificationType
import com.pellera.android.app.ModificationsVersionsInfo
import com.pellera.android.app.Sms
import com.pellera.android.app.SmsModification
import com.pellera.android.app.SmsModificationResult
import com.pellera.android.toolkit.CursorTools
import com.pellera.android.toolkit.Tools

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class SmsSyncAdapter(context: Context) {
  private val KEY_SMS_VERSIONS = "SmsVersions"
  private val KEY_SMS_ANCHOR   = "SmsAnchor"

  private val resolver: ContentResolver = context.contentResolver
  private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

  /**
   * computeVersions applies these results; when the list is empty, it returns the saved map
   * unchanged.
   */
  var clientModificationResults: List<SmsModificationResult> = ArrayList()

  /**
   * Walks the cursor from its current position to the end and keeps each row that readRow doesn't
   * skip. It closes the cursor before returning.
   */
  private fun getModifications(
      content: Boolean,
      versions: MutableMap<String, String>?,
      cursor: Cursor,
      notifyRow: (Long, Long) -> Unit): List<SmsModification> {

    val updates = ArrayList<SmsModification>()

    fun readRow(): SmsModification? {
      val columns = SmsTools.SmsColumns

      val id = cursor.getString(cursor.getColumnIndex(columns._ID))
      val typeOfModification = ModificationType.created
      // Rows without a date are skipped, because the date is the version compared below.
      if (cursor.getString(cursor.getColumnIndex(columns.DATE)) == null) return null

      val number = cursor.getString(cursor.getColumnIndex(columns.ADDRESS))
      // A row is skipped when it has no address and no number can be found through its thread.
      if (
        number == null &&
          SmsTools.getNumberFromThread(
            resolver,
            cursor.getString(cursor.getColumnIndex(columns.THREAD_ID))!!) == null) {
        return null
      }

      val typeOfModification2 =
        if (versions != null) {
          // remove both looks up and consumes the saved version. For example, with saved
          // {"5":"1000"}, row 5 dated 1000 gives no modification and empties the map, while a date
          // of 2000 gives updated. An id not in the map is reported as created.
          when (val previousVersion = versions.remove(id)) {
            null -> typeOfModification
            else ->
              if (cursor.getString(cursor.getColumnIndex(columns.DATE)) == previousVersion) {
                return null // GOOD, sms unchanged
              } else ModificationType.updated
          }
        } else typeOfModification

      // The message is read again by id only when content is true. notifyRow gets the row position
      // and the total count, but only for rows that reach this point.
      val sms = if (content) readSms(id!!) else null
      notifyRow(cursor.position.toLong(), cursor.count.toLong())

      return SmsModification(
        sms,
        typeOfModification2,
        cursor.position,
        id)
    }

    while (cursor.moveToNext()) {
      readRow()?.let { i -> updates += i }
    }

    cursor.close()
    return updates
  }

  /**
   * A deleted result removes its luid. Any other result stores its created value as that luid's
   * version. A result without a luid or a created date changes nothing.
   */
  fun processClientModification(
      modification: SmsModificationResult,
      versions: ConcurrentHashMap<String, String>) {

    if (modification.type == ModificationType.deleted) {
      modification.luid?.let { luid -> versions.remove(luid) }
    } else {
      modification.luid?.let { luid ->
        modification.created?.let { date ->
          versions.put(luid, date)
        }
      }
    }
  }

  private fun querySms(id: String)                              = SmsTools.querySms(resolver, id)
  private fun querySmsWithLimitAndOffset(limit: Int, offset: Int) =
    SmsTools.querySmsWithLimitAndOffset(resolver, limit, offset)

  /**
   * Writes a received SMS to the SMS provider with the columns readSms reads back; its created
   * date is in Tools' date format. Returns the new row's uri.
   */
  fun createSms(sms: Sms): Uri? {
    val columns = SmsTools.SmsColumns
    val values = ContentValues()
    values.put(columns.ADDRESS, sms.number)
    values.put(columns.BODY, sms.text)
    values.put(columns.TYPE, SmsTools.getSmsFolderFromString(sms.folder ?: ""))
    // A missing or unparsable created date falls back to the current time.
    values.put(columns.DATE, Tools.parseDate(sms.created)?.time ?: System.currentTimeMillis())
    values.put(columns.READ, 0)
    values.put(columns.SEEN, 0)
    return resolver.insert(SmsTools.GetContentUri(SmsTools.SMS_ALL), values)
  }

  /**
   * Fills one Sms from the row that querySms(id) returns. folder comes from the numeric TYPE
   * column, and created is the raw DATE string.
   */
  private fun readSms(id: String): Sms {
    val sms = Sms()
    CursorTools.read(object : CursorTools.CursorReader(querySms(id)!!) {
      override fun readRow() {
        val columns = SmsTools.SmsColumns

        var tmp: String? = getString(columns.TYPE)
        sms.folder = SmsTools.getSmsFolderFromInt(tmp!!.toInt()).toString()

        tmp = getString(columns.DATE)
        if (tmp != null) sms.created = tmp

        tmp = getString(columns.ADDRESS)
        // no address: take the number from the conversation thread
        if (tmp == null)
          tmp = SmsTools.getNumberFromThread(resolver, getString(columns.THREAD_ID)!!)
        sms.number = tmp

        sms.text = getString(columns.BODY)
        sms.metadata = java.util.LinkedHashMap<String, String>()
      }
    })
    return sms
  }

  suspend fun computeVersions(
      anchor: String?,
      notifyRow: ((Long, Long) -> Unit)?): ModificationsVersionsInfo = coroutineScope {
    val smsVersions   = getSavedVersionsInfo()
    if (clientModificationResults.isEmpty()) {
      // Returns the saved map, or null when no versions were saved.
      ModificationsVersionsInfo(anchor, smsVersions?.version)
    } else {
      // The map is copied, so the saved map itself is not changed. ConcurrentHashMap lets the
      // coroutines below write to it at the same time.
      val versions =
        when (val version = smsVersions?.version) {
          null -> ConcurrentHashMap<String, String>()
          else -> ConcurrentHashMap<String, String>(version)
        }
      // Each result is applied in its own coroutine on the default dispatcher. They can finish in
      // any order.
      val clientJobs = clientModificationResults.map { result ->
        async(Dispatchers.Default) {
          processClientModification(result, versions)
        }
      }
      clientJobs.awaitAll()
      ModificationsVersionsInfo(anchor, versions)
    }
  }

  /**
   * Clears both keys, so getSavedVersionsInfo returns null afterwards.
   */
  fun deleteVersionsInfo() {
    val editor: SharedPreferences.Editor = prefs.edit()
    editor.remove(KEY_SMS_VERSIONS)
    editor.remove(KEY_SMS_ANCHOR)
    editor.apply()
  }

  fun getModificationsWithLimitAndOffset(
      content: Boolean,
      versions: MutableMap<String, String>?,
      limit: Int,
      offset: Int,
      notifyRow: (Long, Long) -> Unit): List<SmsModification> {

    // getModifications reads the rows and closes the cursor.
    return getModifications(content, versions, querySmsWithLimitAndOffset(limit, offset), notifyRow)
  }

  /**
   * Splits the saved string on ";", skips empty entries and splits each entry on ":". For example,
   * "5:1000;7:2000" gives {5=1000, 7=2000}. An entry that doesn't split into exactly two parts
   * throws MatchError. Returns null when no versions string is saved.
   */
  fun getSavedVersionsInfo(): ModificationsVersionsInfo? {
    val anchor    = prefs.getString(KEY_SMS_ANCHOR, null)
    val rawString = prefs.getString(KEY_SMS_VERSIONS, null)
    val rawSmsVersions =
      if (rawString == null) {
        null
      } else {
        val smsVersions = LinkedHashMap<String, String>()
        rawString
          .split(";")
          .filter { it.length > 0 }
          .map { it.split(":") }
          .forEach { r ->
            if (r.size != 2) throw MatchError("Incorrect preferences")
            smsVersions.put(r[0], r[1])
          }
        smsVersions
      }

    // anchor!! requires an anchor to be saved whenever versions are saved.
    return rawSmsVersions?.let { smsVersion -> ModificationsVersionsInfo(anchor!!, smsVersion) }
  }

  fun saveVersionsInfo(smsVersions: ModificationsVersionsInfo) {
    val editor: SharedPreferences.Editor = prefs.edit()
    // Writes entries as "id:date" joined by ";", the format getSavedVersionsInfo parses. A null
    // map stores null, which removes the key.
    val smsVersionString                 = smsVersions.version?.let { rawSmsVersions ->
        rawSmsVersions.map { i -> String.format("%s:%s", i.key, i.value) }.joinToString(";")
    }

    editor.putString(KEY_SMS_VERSIONS, smsVersionString)
    editor.putString(KEY_SMS_ANCHOR, smsVersions.anchor)
    editor.apply()
  }
}
