/*
 * Keeps the device side of a media sync. getModifications compares MediaStore rows with a saved
 * mapping and turns them into outgoing created or updated modifications. applyModification handles
 * incoming ones: it copies an already downloaded temporary file into shared storage, or it deletes
 * a MediaStore row. The mapping, the replaced-id table, the restored table and the chunk list are
 * each kept as one preference string, with ':' between fields and ';' between entries; every read
 * parses the whole string again and every write replaces it. The add methods collect refused
 * modifications per reason and add their sizes to per-type MediaFileBytesSummary totals.
 */
package com.pellera.android.api.media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log

import com.pellera.android.app.MatchError
import com.pellera.android.app.MediaFile
import com.pellera.android.app.MediaFileBytesSummary
import com.pellera.android.app.MediaFileChunk
import com.pellera.android.app.MediaFileMappingItem
import com.pellera.android.app.MediaFileModification
import com.pellera.android.app.MediaFilesMapping
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.MediaType
import com.pellera.android.app.ModificationResult
import com.pellera.android.app.ModificationType
import com.pellera.android.app.Preferences
import com.pellera.android.app.SyncWay
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.Logger
import com.pellera.android.toolkit.Tools

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import kotlinx.coroutines.coroutineScope

/**
 * The counters, refused arrays and size summaries start empty or at zero and only grow through the
 * methods below. No method in the class resets them, so they add up over the whole life of one
 * instance.
 */
class MediaSyncAdapter(val context: Context) {

    var currentDataUsedSpace: Long = 0
    var currentWifiUsedSpace: Long = 0
    var dataLimit: Long = 0
    var foldersForSync: List<MediaFolder>? = null
    var mediaOnServer: MutableList<MediaFile>? = null
    var mediaSyncCanceled = false
    var noFreeSpaceOnDevice = false
    var quotaBytes: Long = 0
    var serverMediaFilesIds: List<String>? = null
    var totalServerUsageBytes: Long = 0
    var wifiLimit: Long = 0

    /**
     * Temporary download files are named TEMPORARY_FILE + id + TEMPORARY_FILE_POSTFIX (see
     * getTemporaryFileName) and live in the app's external files directory.
     */
    val TEMPORARY_FILE = "temporaryFile"
    val TEMPORARY_FILE_POSTFIX = ".tmp"

    /**
     * These four keys are only ever removed (deleteOldVersionsInfo, deletePhotosMappings,
     * deleteAllMediaMappings); nothing in this class reads or writes them.
     */
    val KEY_PHOTOS_VERSIONS = "PhotoSyncVersions"
    val KEY_PHOTOS_ANCHOR = "PhotoSyncAnchor"
    val KEY_PHOTOS_REPLACED = "PhotoSyncReplaced"
    val KEY_PHOTOS_RESTORED = "PhotoSyncRestored"

    /**
     * Each of these keys holds entries "id:fileHash:version:displayName:eTag". Any type other than
     * photo, video or audio maps to KEY_FILE_MAPPING.
     */
    val KEY_PHOTO_MAPPING = "PhotoSyncMapping"
    val KEY_VIDEO_MAPPING = "VideoSyncMapping"
    val KEY_AUDIO_MAPPING = "AudioSyncMapping"
    val KEY_FILE_MAPPING = "FileSyncMapping"

    /**
     * The replaced tables hold "originalId:replacedId" pairs; the restored tables hold three-field
     * entries written by saveRestoredMediaFiles.
     */
    val KEY_REPLACED_PHOTOS_MAPPING = "ReplacedPhotosMapping"
    val KEY_REPLACED_VIDEOS_MAPPING = "ReplacedVideosMapping"
    val KEY_REPLACED_AUDIOS_MAPPING = "ReplacedAudiosMapping"
    val KEY_REPLACED_FILES_MAPPING = "ReplacedFilesMapping"

    val KEY_RESTORED_PHOTOS_MAPPING = "RestoredPhotosMapping"
    val KEY_RESTORED_VIDEOS_MAPPING = "RestoredVideosMapping"
    val KEY_RESTORED_AUDIOS_MAPPING = "RestoredAudiosMapping"
    val KEY_RESTORED_FILES_MAPPING = "RestoredFilesMapping"

    /**
     * The chunk list is one string for all media types. The anchor is also a single key shared by
     * every type, so saving the mapping of any type overwrites the anchor that the other types
     * read back.
     */
    val KEY_MEDIA_FILES_CHUNKS_MAPPING = "MediaFileChunksMapping"
    val KEY_MEDIA_FILES_ANCHOR = "MediaFilesSyncAnchor"

    /**
     * Every table is stored as a single string here. Writes go through apply(), which updates the
     * in-memory copy at once, so a read right after a save in the same process already sees the
     * new string.
     */
    var resolver: ContentResolver = context.contentResolver
    var prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    // Data summaries info
    var spaceIsAvailable = true

    /**
     * One running byte summary per media type. The add methods increase its fields, and
     * getTotalMediaFilesSize hands out these same objects rather than copies.
     */
    var totalPhotosSize = MediaFileBytesSummary()
    var totalVideosSize = MediaFileBytesSummary()
    var totalAudiosSize = MediaFileBytesSummary()
    var totalFilesSize = MediaFileBytesSummary()

    // APPLIED MEDIA FILES STATS
    var clientPhotosModifications: List<ModificationResult> = listOf()
    var clientVideosModifications: List<ModificationResult> = listOf()
    var serverPhotosModifications: List<ModificationResult> = listOf()
    var serverVideosModifications: List<ModificationResult> = listOf()

    // REFUSED MEDIA FILES STATS
    var refusedDueToError = arrayOf<Pair<String, Any>>()
    var refusedDueToConnection = arrayOf<Pair<String, Any>>()
    var refusedDueToQuotaLimit = arrayOf<Pair<String, Any>>()
    var refusedDueToWifiLimit = arrayOf<Pair<String, Any>>()
    var refusedDueToDataLimit = arrayOf<Pair<String, Any>>()
    var refusedDueToRoamingLimit = arrayOf<Pair<String, Any>>()
    var refusedDueToCancel = arrayOf<Pair<String, Any>>()
    var refusedDueToCharging = arrayOf<Pair<String, Any>>()
    var refusedDueToNoSpace = arrayOf<Pair<String, Any>>()

    /**
     * Appends the modification only when MediaTools.contains does not report it as already present
     * in the array, so repeated calls count its bytes once. A modification with no file adds 0
     * bytes. A null luid throws at the !! before anything is counted.
     */
    fun addRefusedDueToConnection(modification: MediaFileModification) {
        if (!MediaTools.contains(refusedDueToConnection, modification)) {
            refusedDueToConnection = refusedDueToConnection.plus(Pair(modification.luid!!, modification))

            val size = modification.file?.size ?: 0
            when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.serverConnectionRefused += size

                MediaType.video -> totalVideosSize.serverConnectionRefused += size

                MediaType.audio -> totalAudiosSize.serverConnectionRefused += size

                else -> totalFilesSize.serverConnectionRefused += size
            }
        }
    }

    /**
     * Same pattern as addRefusedDueToConnection, with the bytes counted in serverChargingRefused
     * of the matching type summary.
     */
    fun addRefusedDueToCharging(modification: MediaFileModification) {
        if (!MediaTools.contains(refusedDueToCharging, modification)) {
            refusedDueToCharging = refusedDueToCharging.plus(Pair(modification.luid!!, modification))

            val size = modification.file?.size ?: 0
            when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.serverChargingRefused += size

                MediaType.video -> totalVideosSize.serverChargingRefused += size

                MediaType.audio -> totalAudiosSize.serverChargingRefused += size

                else -> totalFilesSize.serverChargingRefused += size
            }
        }
    }

    /**
     * Marks as canceled every modification in including whose luid has no result in except; null
     * lists act as empty. Example: including holds luids A, B and C and except has a result for B,
     * so A and C are appended and their sizes added to serverCancelRefused. There is no contains
     * check here, so the same input given twice appends and counts twice.
     */
    fun addRefusedDueToCancel(including: List<MediaFileModification>?, except: List<ModificationResult>?) {
        val mfIncluded = (including ?: listOf())
        val mfExcept = (except ?: listOf())

        val result = mfIncluded.filterNot { mf -> mfExcept.any { it.luid == mf.luid } }

        result.forEach { mf ->
            refusedDueToCancel = refusedDueToCancel.plus(Pair(mf.luid!!, mf))

            val size = mf.file?.size ?: 0L
            when (mf.mediaType) {
                MediaType.photo -> totalPhotosSize.serverCancelRefused += size

                MediaType.video -> totalVideosSize.serverCancelRefused += size

                MediaType.audio -> totalAudiosSize.serverCancelRefused += size

                else -> totalFilesSize.serverCancelRefused += size
            }
        }
    }

    /**
     * Same pattern, with the bytes counted in serverDataLimitRefused.
     */
    fun addRefusedDueToDataLimit(modification: MediaFileModification) {
        if (!MediaTools.contains(refusedDueToDataLimit, modification)) {
            refusedDueToDataLimit = refusedDueToDataLimit.plus(Pair(modification.luid!!, modification))

            val size = modification.file?.size ?: 0
            when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.serverDataLimitRefused += size

                MediaType.video -> totalVideosSize.serverDataLimitRefused += size

                MediaType.audio -> totalAudiosSize.serverDataLimitRefused += size

                else -> totalFilesSize.serverDataLimitRefused += size
            }
        }
    }

    /**
     * Same pattern, with the bytes counted in serverErrorRefused.
     */
    fun addRefusedDueToError(modification: MediaFileModification) {
        if (!MediaTools.contains(refusedDueToError, modification)) {
            refusedDueToError = refusedDueToError.plus(Pair(modification.luid!!, modification))

            val size = modification.file?.size ?: 0
            when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.serverErrorRefused += size

                MediaType.video -> totalVideosSize.serverErrorRefused += size

                MediaType.audio -> totalAudiosSize.serverErrorRefused += size

                else -> totalFilesSize.serverErrorRefused += size
            }
        }
    }

    /**
     * The entry goes into its own array, refusedDueToNoSpace, but its bytes go to
     * serverErrorRefused, the counter addRefusedDueToError also feeds. The byte summaries
     * therefore show no-space and error refusals as one total, while the arrays keep them apart.
     */
    fun addRefusedDueToNoSpaceOnDevice(modification: MediaFileModification) {
        if (!MediaTools.contains(refusedDueToNoSpace, modification)) {
            refusedDueToNoSpace = refusedDueToNoSpace.plus(Pair(modification.luid!!, modification))

            val size = modification.file?.size ?: 0
            when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.serverErrorRefused += size

                MediaType.video -> totalVideosSize.serverErrorRefused += size

                MediaType.audio -> totalAudiosSize.serverErrorRefused += size

                else -> totalFilesSize.serverErrorRefused += size
            }
        }
    }

    /**
     * Same pattern, with the bytes counted in quotaLimitRefused.
     */
    fun addRefusedDueToQuotaLimit(modification: MediaFileModification) {
        if (!MediaTools.contains(refusedDueToQuotaLimit, modification)) {
            refusedDueToQuotaLimit = refusedDueToQuotaLimit.plus(Pair(modification.luid!!, modification))

            val size = modification.file?.size ?: 0
            when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.quotaLimitRefused += size

                MediaType.video -> totalVideosSize.quotaLimitRefused += size

                MediaType.audio -> totalAudiosSize.quotaLimitRefused += size

                else -> totalFilesSize.quotaLimitRefused += size
            }
        }
    }

    /**
     * Same pattern, with the bytes counted in serverRoamingRefused.
     */
    fun addRefusedDueToRoamingLimit(modification: MediaFileModification) {
        if (!MediaTools.contains(refusedDueToRoamingLimit, modification)) {
            refusedDueToRoamingLimit = refusedDueToRoamingLimit.plus(Pair(modification.luid!!, modification))

            val size = modification.file?.size ?: 0
            when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.serverRoamingRefused += size

                MediaType.video -> totalVideosSize.serverRoamingRefused += size

                MediaType.audio -> totalAudiosSize.serverRoamingRefused += size

                else -> totalFilesSize.serverRoamingRefused += size
            }
        }
    }

    /**
     * Same pattern, with the bytes counted in serverWifiLimitRefused.
     */
    fun addRefusedDueToWifiLimit(modification: MediaFileModification) {
        if (!MediaTools.contains(refusedDueToWifiLimit, modification)) {
            refusedDueToWifiLimit = refusedDueToWifiLimit.plus(Pair(modification.luid!!, modification))

            val size = modification.file?.size ?: 0
            when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.serverWifiLimitRefused += size

                MediaType.video -> totalVideosSize.serverWifiLimitRefused += size

                MediaType.audio -> totalAudiosSize.serverWifiLimitRefused += size

                else -> totalFilesSize.serverWifiLimitRefused += size
            }
        }
    }

    /**
     * Adds the bytes of a sent modification to created or updated of its type summary. Deleted
     * modifications add nothing, and a modification with no file adds 0 bytes.
     */
    fun addSentMediaFileModificationToStats(modification: MediaFileModification) {
        val size = modification.file?.size ?: 0L
        when (modification.type) {
            ModificationType.created -> when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.created += size

                MediaType.video -> totalVideosSize.created += size

                MediaType.audio -> totalAudiosSize.created += size

                else -> totalFilesSize.created += size
            }

            ModificationType.updated -> when (modification.mediaType) {
                MediaType.photo -> totalPhotosSize.updated += size

                MediaType.video -> totalVideosSize.updated += size

                MediaType.audio -> totalAudiosSize.updated += size

                else -> totalFilesSize.updated += size
            }

            else -> {}
        }
    }

    /**
     * Links each entry of the restored table to a device file that now has the same display name.
     * Example: the entry with key "S1" and value ("a.jpg", "E") finds device row "77". That
     * records the replaced pair S1 -> 77, adds mapping item 77 with the file's MD5 and eTag "E",
     * and drops S1 from the restored table. The given anchor is used only when no anchor is saved
     * yet.
     */
    fun manageRestoredMediaFiles(mediaType: MediaType, anchor: String) {

        val restoredMap = getRestoredMediaFilesMapping(mediaType)

        Logger.logEvent(context, "RESTORING MEDIA [$mediaType] total count = ${restoredMap?.size}")

        restoredMap?.let {
            restoredMap.entries.forEach {
                // getById is false, so the first value of the pair is used as a display name for
                // the query. The exception is logged and reported, and the entry is skipped for
                // this run only: it stays in the restored table and is tried again on the next
                // call.
                val deletedFile = try {
                    val f = readMediaFile(it.value.first, mediaType, false)
                    f.eTag = it.value.second
                    f
                } catch(e: Exception) {
                    Logger.logEvent(context, "manageRestoredMediaFiles: readMediaFile Exception! [${e.stackTrace[0]}] message = ${e.message}")
                    AppTools.reportException(e, Preferences(context).userId.credentials.username, null)

                    null
                }

                // readMediaFile sets id and uri only when a row matches, so an entry with no
                // device file yet is left untouched.
                if (deletedFile?.id != null && deletedFile.uri != null) {

                    // If no MD5 can be computed, the mapping stores an empty hash in its place.
                    val newFileHash = MD5.calculateMD5(File(deletedFile.uri!!))

                    // Both writes keep existing data: saveReplacedMediaFile does not replace a
                    // pair for the same key, and saveMediaFileToMapping does not replace an item
                    // with the same device id.
                    saveReplacedMediaFile(mediaType, it.key, deletedFile.id!!)
                    saveMediaFileToMapping(MediaFileMappingItem(mediaType, deletedFile.id!!, newFileHash ?: "",
                                                                deletedFile.modified!!,
                                                                deletedFile.displayName ?: "",
                                                                deletedFile.eTag
                    ), anchor)

                    // The entry is removed only after both tables have been written, so a failure
                    // in an earlier step leaves it to be retried.
                    deleteRestoredFileFromMapping(mediaType, it.key)

                    Logger.logEvent(context, "manageRestoredMediaFiles: RESTORING MEDIA $mediaType [id = ${it.key} / uri = ${deletedFile.uri} / added = ${deletedFile.modified}] was RESTORED.")
                }
            }
        }
    }

    private fun getReplacedIdByOriginal(mediaType: MediaType, originalId: String): String? {
        // Like: "93821" -> "90103"
        // Where originalId = "93821" and "90103" = id of the replaced server photo on client
        val replaced = getReplacedMediaFilesMapping(mediaType)

        // A missing table and an empty table both give null, the same as an unknown originalId.
        return if (replaced != null && replaced.isNotEmpty()) {
            replaced[originalId]
        } else {
            null
        }
    }

    /**
     * Reverse lookup over the values of the same table. It is a linear scan, and if several keys
     * map to replacedId, the first entry in the map's order wins.
     */
    fun getOriginalIdByReplaced(mediaType: MediaType, replacedId: String): String? {
        // Like: "90103" -> "93821"
        // Where replacedId = "90103" and "93821" = id of the original server photo on client
        val replaced = getReplacedMediaFilesMapping(mediaType)

        return replaced?.entries?.firstOrNull {
            it.value == replacedId
        }?.key
    }

    private fun saveReplacedMediaFile(mediaType: MediaType, originalId: String, replacedId: String) {
        // Like: "93821" -> "90103"
        // Where originalId = "93821" and "90103" = id of the replaced server photo on client
        var replacedMediaFiles = getReplacedMediaFilesMapping(mediaType)
        // The first pair recorded for a type creates the table.
        if (replacedMediaFiles == null) replacedMediaFiles = mutableMapOf()

        // An existing pair for originalId is kept as it is, but the whole table is still written
        // back, even when nothing changed.
        if (!replacedMediaFiles.containsKey(originalId)) {
            replacedMediaFiles[originalId] = replacedId
        }

        saveReplacedMediaFiles(mediaType, replacedMediaFiles)
    }

    /**
     * If the table is missing, nothing is written; if the key is absent, the unchanged table is
     * rewritten.
     */
    fun deleteReplacedMediaFile(mediaType: MediaType, originalId: String) {
        val replacedMediaFiles = getReplacedMediaFilesMapping(mediaType)

        replacedMediaFiles?.run {
            replacedMediaFiles.remove(originalId)
            saveReplacedMediaFiles(mediaType, replacedMediaFiles)
        }
    }

    /**
     * Same as deleteReplacedMediaFile, but for the restored table of the type.
     */
    private fun deleteRestoredFileFromMapping(mediaType: MediaType, restoredFileId: String) {
        val restoredFiles = getRestoredMediaFilesMapping(mediaType)

        restoredFiles?.run {
            restoredFiles.remove(restoredFileId)
            saveRestoredMediaFiles(mediaType, restoredFiles)
        }
    }

    /**
     * Both tables of one media type are cleared in a single editor commit.
     */
    fun deleteReplacedAndRestoredMediaFiles(mediaType: MediaType) {
        prefs.edit().apply {
            remove(getReplacedMediaFileMappingKey(mediaType))
            remove(getRestoredMediaFileMappingKey(mediaType))
            apply()
        }
    }

    /**
     * Applies one modification that came from the server to the device, after logging its id and
     * its dates as ISO 8601 text.
     */
    @Throws(IOException::class)
    fun applyModification(modification: MediaFileModification): ModificationResult {
        val logText = if (modification.file != null)
                          "mediaFileId = ${modification.luid} / mediaFileUri = ${modification.file?.uri}"
                      else
                          "mediaFileId = ${modification.luid}"
        val logDateTaken = if (modification.file?.dateTaken != null)
                               " / dateTaken = ${Tools.formatISO8601DateFromLong(modification.file!!.dateTaken!!.toLong())}"
                           else
                               ""
        val logModified = if (modification.file?.modified != null)
                              " / modified = ${Tools.formatISO8601DateFromLong(modification.file!!.modified!!.toLong())}"
                          else
                              ""
        Logger.logEvent(context, "MediaSyncAdapter: applyModification (FROM server) ${modification.type} / $logText$logDateTaken$logModified")
        // Used as an expression with no else branch, this when must cover every ModificationType,
        // so created, updated and deleted are all the values there are. Create and update pass on
        // the luid, or null on failure. Delete passes on the deleted-row count as text, or ""
        // after an exception.
        return when (modification.type) {
            ModificationType.created -> modification.toResultWithLuid(createMediaFile(modification))
            ModificationType.updated -> modification.toResultWithLuid(updateMediaFile(modification))
            ModificationType.deleted -> modification.toResultWithLuid(deleteMediaFile(modification))
        }
    }

    /**
     * Chooses the preference key of the type's mapping, used by both the strict and the lazy
     * parser and by saveMediaFilesMapping.
     */
    fun getMediaFileMappingKey(mediaType: MediaType): String {
        return when (mediaType) {
            MediaType.photo -> KEY_PHOTO_MAPPING

            MediaType.video -> KEY_VIDEO_MAPPING

            MediaType.audio -> KEY_AUDIO_MAPPING

            else -> KEY_FILE_MAPPING
        }
    }

    fun getReplacedMediaFileMappingKey(mediaType: MediaType): String {
        return when (mediaType) {
            MediaType.photo -> KEY_REPLACED_PHOTOS_MAPPING

            MediaType.video -> KEY_REPLACED_VIDEOS_MAPPING

            MediaType.audio -> KEY_REPLACED_AUDIOS_MAPPING

            else -> KEY_REPLACED_FILES_MAPPING
        }
    }

    fun getRestoredMediaFileMappingKey(mediaType: MediaType): String {
        return when (mediaType) {
            MediaType.photo -> KEY_RESTORED_PHOTOS_MAPPING

            MediaType.video -> KEY_RESTORED_VIDEOS_MAPPING

            MediaType.audio -> KEY_RESTORED_AUDIOS_MAPPING

            else -> KEY_RESTORED_FILES_MAPPING
        }
    }

    /**
     * Example: "4711" gives "temporaryFile4711.tmp".
     */
    fun getTemporaryFileName(mediaFileToCreateId: String): String {
        return TEMPORARY_FILE + mediaFileToCreateId + TEMPORARY_FILE_POSTFIX
    }

    /**
     * Moves the already downloaded temporary file for modification.file.id into shared storage. It
     * returns the luid on success and null when the temporary file is missing, the path is
     * rejected, a stream cannot be opened or the copy fails. modification.file and its id must be
     * non-null, or the !! throws.
     */
    @Throws(IOException::class)
    private fun createMediaFile(modification: MediaFileModification): String? {

        val mediaFile: MediaFile = modification.file!!
        val temporaryFileId = getTemporaryFileName(mediaFile.id!!)
        val temporaryFile = File(context.getExternalFilesDir(null), temporaryFileId)

        // With no downloaded temporary file, nothing is written and the method returns null.
        if (temporaryFile.exists()) {
            var mediaToOverwrite: String
            val preferences = Preferences(context)
            // The target folder fragment comes from the file's group name and the media type, both
            // resolved by MediaTools.
            val captureDirPath = MediaTools.getMediaGroupName(preferences, modification.file!!.groupId)
            val mediaPathFragment = MediaTools.getDefaultDirectoryToRestore(modification.mediaType, captureDirPath)

            val outputStream: OutputStream

            // From Android Q on, the file is written through MediaStore: inserting a row with
            // RELATIVE_PATH yields a content Uri, and that Uri is opened for writing. No
            // file-system path is involved, so mediaToOverwrite stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, modification.file!!.displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, modification.file!!.mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, mediaPathFragment)
                }

                // If the insert or the open returns null, the method returns null and the
                // temporary file stays in place.
                val contentUri = context.contentResolver.insert(MediaTools.setUri(modification.mediaType), contentValues)
                    ?: return null

                outputStream = context.contentResolver.openOutputStream(contentUri) ?: return null

                mediaToOverwrite = ""
            }
            else {

                // Before Q an absolute path is built. For an active group, the path the server
                // supplied is reused when there is one. Otherwise the default path is used, with
                // the bucket name added as a subfolder when known; for example, fragment F with
                // bucket "Camera" becomes "F/Camera".
                mediaToOverwrite = if (MediaTools.isGroupActive(preferences, mediaFile.groupId)) {
                                       mediaFile.uri ?: MediaTools.getDefaultMediaFileUri(modification, mediaPathFragment)
                                   }
                                   else {
                                       val mediaFragmentWithBucket = if (mediaFile.bucketName != null) "$mediaPathFragment/${mediaFile.bucketName}" else mediaPathFragment

                                       MediaTools.getDefaultMediaFileUri(modification, mediaFragmentWithBucket)
                                   }

                // A ".." segment in the target path or in the display name would let the written
                // file land outside the computed folder, so such a modification is refused.
                if (hasParentReference(mediaToOverwrite) || hasParentReference(modification.file!!.displayName.toString())) {
                    Logger.logEvent(context, "MediaSyncAdapter: applyModification (FROM server) createMediaFile - invalid file path!")
                    return null
                }

                // if parent dir for overwriting file does not exist - it will be automatically created
                val nameDir = mediaToOverwrite.removeSuffix(modification.file!!.displayName.toString())
                val directory = File(nameDir)
                if (!directory.exists()) {
                    directory.mkdirs()
                }

                // check is there already a file with the same filename (that is going to be overwritten),
                // but with DIFFERENT size, then add in file name its size in bytes
                try {
                    val file = File(mediaToOverwrite)

                    // When a file with the same name but a different length exists, the incoming
                    // file gets a name that includes its size in bytes.
                    // modification.file.displayName is changed too, so the stream below, the
                    // MediaStore entry and later mapping use the new name. A file of the same
                    // length is simply overwritten.
                    if (file.exists() && file.length() != modification.file!!.size) {
                        val newFileNameWithSizeInBytes = MediaTools.getNewFileNameWithSizeInBytes(modification)
                        modification.file!!.displayName = newFileNameWithSizeInBytes
                        mediaToOverwrite = "$directory/$newFileNameWithSizeInBytes"
                        File(mediaToOverwrite).createNewFile()
                    }
                }
                catch(e: FileNotFoundException) {
                    Logger.logEvent(context, "MediaSyncAdapter: applyModification (FROM server) createMediaFile - FileNotFoundException!")
                    e.printStackTrace()
                    return null
                }

                // nameDir plus the possibly renamed display name gives the same file as
                // mediaToOverwrite.
                outputStream = FileOutputStream(File(nameDir, modification.file!!.displayName!!))
            }

            val copied = MediaTools.copyFile(temporaryFile, outputStream as FileOutputStream)
            // The stream is closed whether or not the copy succeeded.
            outputStream.close()

            // The temporary file is deleted only after a successful copy, so a failed copy keeps
            // the download for another attempt.
            if (copied) {
                temporaryFile.delete()

                // The return value of updateMediaStorage is used only for the log line.
                val newUri = updateMediaStorage(modification, mediaToOverwrite)
                Logger.logEvent(context, "MediaSyncAdapter: applyModification (FROM server) createMediaFile modificationID = ${modification.luid} / MediaStore updated! uri = $newUri")

                return modification.luid
            }
            else {
                return null
            }
        }
        else {
            return null
        }
    }

    /**
     * A path is split on both '/' and the platform separator, and only a segment that is exactly
     * ".." counts. For example, "x/../y.jpg" is true, while "x/a..b.jpg" is false.
     */
    private fun hasParentReference(path: String): Boolean {
        return path.split('/', File.separatorChar).any { it == ".." }
    }

    /**
     * An update is a delete followed by a create. The delete result is not checked, so the create
     * runs even if no row was removed.
     */
    @Throws(IOException::class)
    private fun updateMediaFile(modification: MediaFileModification): String? {
        deleteMediaFile(modification)

        return createMediaFile(modification)
    }

    /**
     * Before Q, the file written by path is inserted into MediaStore with its DATA path. From Q
     * on, the row already exists from createMediaFile, so null is returned. In both cases the path
     * is passed to the media scanner.
     */
    private fun updateMediaStorage(modification: MediaFileModification, mediaPath: String): Uri? {
        // Before Android Q the file has to be registered in the MediaStore manually
        val newUri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, modification.file!!.displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, modification.file!!.mimeType)
                put(MediaStore.MediaColumns.DATA, mediaPath)
            }
            context.contentResolver.insert(MediaTools.setUri(modification.mediaType), contentValues)
        } else {
            null
        }

        MediaScannerConnection.scanFile(context, arrayOf(mediaPath), arrayOf(modification.file!!.mimeType), null)

        return newUri
    }

    /**
     * Deletes the MediaStore rows of the type whose _ID equals the luid, using the selection that
     * Tools.Query.and builds.
     */
    private fun deleteMediaFile(modification: MediaFileModification): String {
        try {
            val result = resolver.delete(
                    MediaTools.setUri(modification.mediaType),
                    Tools.Query.and(MediaStore.MediaColumns._ID),
                    arrayOf(modification.luid)
            )
            Logger.logEvent(context, "MediaSyncAdapter: applyModification (FROM server) deleteMediaFile modificationID = ${modification.luid} / RESULT = $result")
            // The count becomes the result string; for example, one deleted row gives "1".
            return result.toString()

        } catch (e: Exception) {
            Logger.logEvent(context, "MediaSyncAdapter: applyModification (FROM server) deleteMediaFile modificationID = ${modification.luid} / Exception! cause = ${e.cause} / message = ${e.message}")
            e.printStackTrace()
        }

        // "" signals that the delete threw.
        return ""
    }

    fun queryMediaFileById(rawId: String, mediaType: MediaType): Cursor? {
        return MediaTools.queryMediaFile(context, rawId, mediaType)
    }

    private fun queryMediaFileByName(mediaFileName: String, mediaType: MediaType): Cursor? {
        return MediaTools.queryMediaFileByName(context, mediaFileName, mediaType)
    }

    private fun existsMediaFile(mediaFileId: String, mediaType: MediaType): Boolean {
        return MediaTools.mediaFileExists(context, mediaFileId, mediaType)
    }

    /**
     * Finds the item whose id field equals currentId. A null map gives null, and no match makes
     * first() throw, which the catch also turns into null. With several matches, the first value
     * in the map's order is returned.
     */
    fun getSavedMediaFileById(mappedMedia: Map<String, MediaFileMappingItem>?, currentId: String): MediaFileMappingItem? {
        return try {
            mappedMedia?.filter {
                it.value.id == currentId
            }?.values?.first()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Matches on the display name only. The first item in iteration order wins when several items
     * share a name.
     */
    private fun getSavedMediaFileByDisplayName(currentDisplayName: String, mappedMedia: Map<String, MediaFileMappingItem>?): MediaFileMappingItem? {
        return mappedMedia?.values?.firstOrNull {
            it.displayName == currentDisplayName
        }
    }

    /**
     * Returns the restored entry's key together with its two values, for the first entry whose
     * first value equals the display name.
     */
    fun getRestoredMediaFileByDisplayName(mediaType: MediaType, currentDisplayName: String): Pair<String, Pair<String, String>>? {
        return getRestoredMediaFilesMapping(mediaType)?.let { map ->
            map.entries.firstOrNull { (_, value) ->
                value.first == currentDisplayName
            }
            ?.let { found ->
                Pair(found.key, Pair(found.value.first, found.value.second))
            }
        }
    }

    /**
     * Because saveCurrentMediaFileChunkToMapping keeps at most one chunk per type and parent,
     * firstOrNull here finds that chunk when one is stored.
     */
    fun getMediaFileChunk(mediaType: MediaType, parentMediaFileId: String): MediaFileChunk? {
        return getSavedMediaFilesChunksMapping()?.firstOrNull {
            it.mediaType == mediaType && it.parentId == parentMediaFileId
        }
    }

    /**
     * Counts the entries of one type and one sync direction. The cast holds for arrays filled by
     * the add methods, since each of them stores a MediaFileModification as the second element.
     */
    fun getRefusedMediaCount(refusedMapping: Array<Pair<String, Any>>,
                             mediaType: MediaType,
                             direction: SyncWay): Int {
        return refusedMapping.count {
            (it.second as MediaFileModification).mediaType == mediaType && (it.second as MediaFileModification).direction == direction
        }
    }

    /**
     * Builds a MediaFile from a MediaStore query by raw id (getById true) or by display name. If
     * the cursor is null or has no rows, the object comes back without id, uri or other fields
     * set, and callers check id and uri for that.
     */
    fun readMediaFile(rawIdOrName: String, mediaType: MediaType, getById: Boolean): MediaFile {
        val mediaFile = MediaFile()
        val query: Cursor? = if (getById) {
            queryMediaFileById(rawIdOrName, mediaType)
        } else {
            queryMediaFileByName(rawIdOrName, mediaType)
        }

        query?.let {
            // Every row overwrites the same object, so when a name matches several rows, the last
            // row's values are returned.
            while (query.moveToNext()) {

                val colIndexId = query.getColumnIndex(MediaStore.MediaColumns._ID)
                val colIndexSize = query.getColumnIndex(MediaStore.MediaColumns.SIZE)

                mediaFile.id = query.getString(colIndexId)

                try {
                    // A missing or non-numeric SIZE makes the conversion throw, and the size falls
                    // back to 0.
                    mediaFile.size = query.getString(colIndexSize).toLong()
                }
                catch (e: Exception) {
                    Log.i(Tools.LOG_TAG, "readMediaFile: EXCEPTION!")
                    e.printStackTrace()
                    mediaFile.size = 0L
                }

                val displayName = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                val title = query.getString(query.getColumnIndex(MediaStore.MediaColumns.TITLE))
                // TITLE is used when DISPLAY_NAME is null, and DATE_ADDED when DATE_MODIFIED is
                // null.
                mediaFile.displayName = displayName ?: title

                val modifiedDate = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED))
                val insertedDate = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED))
                mediaFile.modified = modifiedDate ?: insertedDate

                mediaFile.uri = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATA))

                mediaFile.mimeType = query.getString(query.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))

                // DATE_TAKEN and the bucket name are not read for audio.
                if (mediaType != MediaType.audio) {
                    mediaFile.dateTaken = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN))
                    mediaFile.bucketName = query.getString(query.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME))
                }
            }

            query.close()
        }

        return mediaFile
    }

    /**
     * Written as an expression with no else branch, this when names all four MediaType values. The
     * live summary object is returned, so changes made by a caller show up in this adapter's
     * totals.
     */
    fun getTotalMediaFilesSize(mediaType: MediaType): MediaFileBytesSummary {
        return when (mediaType) {
            MediaType.photo -> {
                totalPhotosSize
            }

            MediaType.video -> {
                totalVideosSize
            }

            MediaType.audio -> {
                totalAudiosSize
            }

            MediaType.file ->  {
                totalFilesSize
            }
        }
    }

    /**
     * Adds one item to the saved mapping of its type. An item with an id that is already present
     * is left unchanged and nothing is written. A saved anchor wins over the given one, which is
     * used only when none exists.
     */
    private fun saveMediaFileToMapping(item: MediaFileMappingItem, anchor: String) {
        val mappingData = getSavedMediaFilesMapping(item.mediaType)
        val mappedMediaFiles = mappingData.version ?: mutableMapOf()

        if (!mappedMediaFiles.containsKey(item.id)) {
            mappedMediaFiles[item.id] = item
            saveMediaFilesMapping(item.mediaType, MediaFilesMapping(mappingData.anchor ?: anchor, mappedMediaFiles))
        }
    }

    /**
     * Records the outcome of one modification in the mapping. If the replaced table has the luid
     * as a key, the stored value becomes the mapping id; otherwise the luid itself is used.
     */
    fun saveCurrentMediaFileToMapping(anchor: String, modification: MediaFileModification) {
        val mappedMediaFiles = getSavedMediaFilesMapping(modification.mediaType).version ?: mutableMapOf()

        val originalId = getReplacedIdByOriginal(modification.mediaType, modification.luid!!) ?: modification.luid!!

        if (modification.type != ModificationType.deleted) {
            // A new item gets the MD5 of the file at modification.file.uri, or an empty hash if
            // none is computed. modification.file, its modified value and its luid must be
            // non-null here.
            val mf = MediaFileMappingItem(
                    modification.mediaType,
                    originalId,
                    MD5.calculateMD5(File(modification.file!!.uri)) ?: "",
                    modification.file!!.modified!!,
                    modification.file!!.displayName ?: "",
                    modification.eTag
            )

            // An existing item with the same id is not refreshed, and in that case the given
            // anchor is not saved either.
            if (!mappedMediaFiles.containsKey(mf.id)) {

                mappedMediaFiles[mf.id!!] = mf
                saveMediaFilesMapping(modification.mediaType, MediaFilesMapping(anchor, mappedMediaFiles))
            }
        } else {
            // A deleted file leaves both the mapping and the replaced table, both keyed by the
            // same resolved id.
            deleteMediaFileFromMapping(modification.mediaType, originalId)

            deleteReplacedMediaFile(modification.mediaType, originalId)
        }
    }

    /**
     * Keeps at most one stored chunk per media type and parent id. Example: if a chunk exists for
     * (photo, "12") and a new chunk for (photo, "12") is saved, only the new chunk remains.
     */
    fun saveCurrentMediaFileChunkToMapping(chunk: MediaFileChunk) {
        // Remove previous chunk and write current chunk
        val mappedChunks = (getSavedMediaFilesChunksMapping() ?: arrayListOf())

        // Chunks of other parents or of another media type are kept untouched.
        mappedChunks.removeAll { it.mediaType == chunk.mediaType && it.parentId == chunk.parentId }
        mappedChunks.add(chunk)

        saveMediaFilesChunksMapping(mappedChunks)
    }

    /**
     * Removes every chunk of one parent and media type. When none match, nothing is written.
     */
    fun deleteMediaFileChunk(mediaType: MediaType, parentMediaFileId: String) {
        getSavedMediaFilesChunksMapping()?.let { mappedChunks ->

            val foundChunks = mappedChunks.filter { it.mediaType == mediaType && it.parentId == parentMediaFileId }

            if (foundChunks.isNotEmpty()) {
                mappedChunks.removeAll(foundChunks)
                saveMediaFilesChunksMapping(mappedChunks)
            }
        }
    }

    /**
     * Removes only the first chunk matching the modification's type and luid; any further matches
     * would stay.
     */
    fun deleteLastMediaFileChunkFromMapping(modification: MediaFileModification) {
        getSavedMediaFilesChunksMapping()?.let { mappedChunks ->

            val last = mappedChunks.firstOrNull {
                it.mediaType == modification.mediaType && it.parentId == modification.luid
            }

            last?.run {
                mappedChunks.remove(last)
                saveMediaFilesChunksMapping(mappedChunks)
            }
        }
    }

    /**
     * Drops all chunks of one media type that were recorded for the fromServer direction; chunks
     * of the fromClient direction remain.
     */
    fun deleteUnusedMediaFileChunksFromServer(mediaType: MediaType) {
        getSavedMediaFilesChunksMapping()?.let { mappedChunks ->

            val chunksToDelete = mappedChunks.filter { it.mediaType == mediaType && it.direction == SyncWay.fromServer }

            if (chunksToDelete.isNotEmpty()) {

                mappedChunks.removeAll(chunksToDelete)

                saveMediaFilesChunksMapping(mappedChunks)
            }
        }
    }

    /**
     * Rewrites the type's mapping without the luid, keeping the saved anchor. If no mapping was
     * saved, an empty entry string is written under the type's key.
     */
    fun deleteMediaFileFromMapping(mediaType: MediaType, luid: String) {
        val mappingData = getSavedMediaFilesMapping(mediaType)

        val mappedMedia = mappingData.version?.filterNot { it.key == luid }.orEmpty().toMutableMap()

        saveMediaFilesMapping(mediaType, MediaFilesMapping(mappingData.anchor, mappedMedia))
    }

    /**
     * Adds to modifications the changes of the media files in the given folders, each folder read
     * in pages in parallel (queryMediaFilesByFolders).
     */
    suspend fun getMediaFilesFromDeviceToSend(context: Context, readFileContent: Boolean, mediaType: MediaType,
                                              folders: List<MediaFolder>, mappedMediaFiles: MutableMap<String, MediaFileMappingItem>,
                                              modifications: MutableList<MediaFileModification>) {
        coroutineScope {
            // Any coroutines started inside this scope finish before coroutineScope returns, so
            // modifications is complete when this function resumes. The context parameter here is
            // the one passed in, not the adapter's property.
            modifications.addAll(queryMediaFilesByFolders(mediaType, folders, readFileContent, context, this@MediaSyncAdapter, mappedMediaFiles))
        }
    }

    /**
     * Reads every row of the cursor and returns the modifications of the given media type.
     * Matching rows are removed from mappedMediaFiles. After the call, the caller's map holds only
     * the items whose ids matched no row, apart from entries reused through the same-name path
     * below. The cursor is closed before returning.
     */
    fun getModifications(readFileContent: Boolean,
                         mappedMediaFiles: MutableMap<String, MediaFileMappingItem>?,
                         query: Cursor,
                         mediaType: MediaType,
                         notifyRow: (Long, Long) -> Unit): List<MediaFileModification> {

        var selectionRange = 1
        val modifications = mutableListOf<MediaFileModification>()

        // Returns null for rows of another media type and for rows judged unchanged; otherwise it
        // returns one modification for the row.
        fun readRow(query: Cursor): MediaFileModification? {
            var id = query.getString(query.getColumnIndex(MediaStore.MediaColumns._ID))
            val dName = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)) ?: query.getString(query.getColumnIndex(MediaStore.MediaColumns.TITLE))
            val uri = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATA))

            // The media type is taken from the row's DATA uri through MediaTools, not from the
            // cursor's table.
            val mediaFileType = MediaTools.getMediaFileTypeFromUri(resolver, Uri.parse(uri))

            return if (mediaFileType != null && mediaFileType == mediaType) {

                // File details are read only when readFileContent is true. If the read throws, the
                // modification is still produced, with a null file.
                val file: MediaFile? = if (readFileContent) {
                    try {
                        readMediaFile(id!!, mediaFileType, true)
                    } catch (e: Exception) {
                        Logger.logEvent(context, "getModifications: readMediaFile Exception! e= ${e.cause}")
                        e.printStackTrace()
                        null
                    }
                } else {
                    null
                }

                var eTag = ""
                var type = ModificationType.created

                // Without a saved mapping every media file is reported as created
                if (!mappedMediaFiles.isNullOrEmpty()) {
                    val modifiedDate = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED))
                    val addedDate = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED))

                    // mapping entry of the current media file:
                    // NOT NULL - current media file has been synchronized before
                    // NULL - current media file is not in the mapping (by its ID)
                    val currentPhotoMappedInfo = mappedMediaFiles.remove(id)

                    if (currentPhotoMappedInfo != null) {
                        // When the name differs from the mapped one, the checks below are skipped
                        // and the row is reported as updated.
                        if (dName == currentPhotoMappedInfo.displayName) {
                            // The mapped version and both MediaStore dates must parse as numbers;
                            // a null date or a non-numeric value throws out of getModifications.
                            val changedByModificationCheck: Boolean = MediaTools.compareTimestamp(currentPhotoMappedInfo.version!!.toLong(), modifiedDate!!.toLong())
                            val changedByCreationCheck: Boolean = MediaTools.compareTimestamp(currentPhotoMappedInfo.version!!.toLong(), addedDate!!.toLong())

                            // Timestamps match the mapped version: nothing to do with this media file
                            if (changedByModificationCheck || changedByCreationCheck) {
                                // A true result from either compareTimestamp check, against
                                // DATE_MODIFIED or against DATE_ADDED, ends the row with no
                                // modification.
                                return null
                            }

                            // Same name and same content (files MD5 check): nothing to do with this media file
                            if (MD5.checkMD5(currentPhotoMappedInfo.fileHash, File(uri))) {
                                return null
                            }
                        }

                        // different name or different content. mark as updated
                        type = ModificationType.updated

                    } else {
                        // Current media file is not in the mapping by its ID. It may have been just restored from the server,
                        // so look for a mapped media file with the same name
                        val currentPhotoInMap = getSavedMediaFileByDisplayName(dName!!, mappedMediaFiles)
                        if (currentPhotoInMap != null) {
                            val currentPhotoId = currentPhotoInMap.id!!

                            // the mapped media file no longer exists on the device, but has the same content as the current one:
                            // the current media file replaces it
                            if (!existsMediaFile(currentPhotoId, mediaType)
                                && MD5.checkMD5(currentPhotoInMap.fileHash, File(uri))
                                && mappedMediaFiles.remove(currentPhotoId) != null) {

                                // The old id also leaves the saved mapping, and the replaced table
                                // gains old id -> new row id.
                                deleteMediaFileFromMapping(mediaType, currentPhotoId)

                                saveReplacedMediaFile(mediaType, currentPhotoId, id!!)
                                eTag = currentPhotoInMap.eTag!!
                                type = ModificationType.updated
                                // The modification carries the old mapped id and its eTag, so it
                                // is sent as an update of the already synced file. Example: mapped
                                // id "50" is gone, new row "81" has the same hash, so the result
                                // is an update of "50" with "50" -> "81" recorded.
                                id = currentPhotoId
                            }
                        }
                    }
                }

                // Progress is reported as (row position, row count), and only for rows that
                // produce a modification.
                notifyRow(query.position.toLong(), query.count.toLong())
                selectionRange++

                MediaFileModification(
                    mediaType,
                    SyncWay.fromClient,
                    file,
                    type,
                    query.position,
                    id,
                    eTag
                )
            } else {
                null
            }
        }

        // The finally block closes the cursor even when a row throws, so the caller must not use
        // it afterwards.
        try {
            while (query.moveToNext()) {
                val modification = readRow(query)
                if (modification != null) {
                    modifications.add(modification)
                }
            }
        } finally {
            query.close()
        }

        return modifications
    }

    /**
     * Clears only the four keys of the older storage layout; current mappings, the replaced and
     * restored tables, chunks and the anchor remain.
     */
    fun deleteOldVersionsInfo() {
        val editor = prefs.edit()
        editor.remove(KEY_PHOTOS_VERSIONS)
        editor.remove(KEY_PHOTOS_REPLACED)
        editor.remove(KEY_PHOTOS_RESTORED)
        editor.remove(KEY_PHOTOS_ANCHOR)
        editor.apply()
    }

    /**
     * Clears the older photo keys together with the current photo mapping and its replaced and
     * restored tables. The shared anchor and the chunk list are not touched.
     */
    fun deletePhotosMappings() {
        val editor = prefs.edit()
        editor.remove(KEY_PHOTOS_VERSIONS)
        editor.remove(KEY_PHOTOS_REPLACED)
        editor.remove(KEY_PHOTOS_RESTORED)
        editor.remove(KEY_PHOTOS_ANCHOR)
        editor.remove(KEY_PHOTO_MAPPING)
        editor.remove(KEY_REPLACED_PHOTOS_MAPPING)
        editor.remove(KEY_RESTORED_PHOTOS_MAPPING)
        editor.apply()
    }

    /**
     * Clears the video mapping and its replaced and restored tables; the shared anchor and the
     * chunk list remain.
     */
    fun deleteVideosMappings() {
        val editor = prefs.edit()
        editor.remove(KEY_VIDEO_MAPPING)
        editor.remove(KEY_REPLACED_VIDEOS_MAPPING)
        editor.remove(KEY_RESTORED_VIDEOS_MAPPING)
        editor.apply()
    }

    /**
     * Removes the older photo keys, the photo and video mappings with their replaced and restored
     * tables, the chunk list and the shared anchor.
     */
    fun deleteAllMediaMappings() {
        val editor = prefs.edit()
        editor.remove(KEY_PHOTOS_VERSIONS)
        editor.remove(KEY_PHOTOS_REPLACED)
        editor.remove(KEY_PHOTOS_RESTORED)
        editor.remove(KEY_PHOTOS_ANCHOR)
        editor.remove(KEY_PHOTO_MAPPING)
        editor.remove(KEY_VIDEO_MAPPING)
        editor.remove(KEY_REPLACED_PHOTOS_MAPPING)
        editor.remove(KEY_REPLACED_VIDEOS_MAPPING)
        editor.remove(KEY_RESTORED_PHOTOS_MAPPING)
        editor.remove(KEY_RESTORED_VIDEOS_MAPPING)
        editor.remove(KEY_MEDIA_FILES_CHUNKS_MAPPING)
        editor.remove(KEY_MEDIA_FILES_ANCHOR)
        editor.apply()
    }

    /**
     * Flattens the mapping into "id:fileHash:version:displayName:eTag" entries joined by ';'.
     * Example: id 9, hash h, version 100, name a.jpg and an empty eTag are written as
     * "9:h:100:a.jpg:h", because an empty eTag is replaced by the file hash. A field containing
     * ':' or ';' splits differently when read back.
     */
    fun saveMediaFilesMapping(mediaType: MediaType, mapping: MediaFilesMapping) {
        val editor = prefs.edit()

        // mapping.version must be non-null, or the !! throws before anything is written.
        val preparedMapToSave = mapping.version!!.map { String.format("%s:%s:%s:%s:%s",
                                                                      it.value.id, it.value.fileHash, it.value.version, it.value.displayName, if (it.value.eTag == "") it.value.fileHash else it.value.eTag) }.joinToString(";")

        editor.putString(getMediaFileMappingKey(mediaType), preparedMapToSave)
        // Storing the anchor under the shared key changes the anchor of every media type.
        editor.putString(KEY_MEDIA_FILES_ANCHOR, mapping.anchor)

        editor.apply()
    }

    /**
     * Parses the saved mapping of one type. A missing key, or any entry without exactly five
     * fields, gives MediaFilesMapping(null, null). Callers take version ?: mutableMapOf(), so
     * either case reads as an empty mapping.
     */
    fun getSavedMediaFilesMapping(mediaType: MediaType): MediaFilesMapping {
        try {
            return try {
                val photosAnchor = prefs.getString(KEY_MEDIA_FILES_ANCHOR, null)
                // A missing key is treated the same way as a malformed string.
                val mediaFilesAll: String = prefs.getString(getMediaFileMappingKey(mediaType), null)
                    ?: throw MatchError("Incorrect preferences")

                val photoArray = mediaFilesAll
                    .split(";")
                    .filter { it.isNotEmpty() }
                val mappedPhotos = photoArray
                    .map { it.split(":") }
                    .associateTo(mutableMapOf()) {
                        // One malformed entry throws, and the catch below discards the whole
                        // mapping, not just that entry.
                        if (it.size != 5) throw MatchError("Incorrect preferences")
                        val (id, fileHash, version, displayName, eTag) = it
                        id to MediaFileMappingItem(mediaType, id, fileHash, version, displayName, eTag)
                    }

                MediaFilesMapping(photosAnchor, mappedPhotos)

            } catch(e: OutOfMemoryError) {
                AppTools.reportException(e, prefs.getString("UserUsername", ""), arrayOf(Pair("errorText", "getSavedMediaFilesMapping[$mediaType]: OutOfMemoryError! Will try lazy way.")))
                getSavedMediaFilesMappingLazy(mediaType)
            }

        } catch(e: MatchError) {
            return MediaFilesMapping(null, null)
        }
    }

    /**
     * Single-pass parser for the same format that does not build the split lists. Unlike the
     * strict parser, it skips entries whose field count is wrong instead of failing. A missing or
     * empty string gives an empty map with the saved anchor, and any exception gives an empty map
     * with a null anchor.
     */
    fun getSavedMediaFilesMappingLazy(mediaType: MediaType): MediaFilesMapping {
        return try {
            val photosAnchor = prefs.getString(KEY_MEDIA_FILES_ANCHOR, null)
            val mediaFilesAll: String? = prefs.getString(getMediaFileMappingKey(mediaType), null)

            if (mediaFilesAll.isNullOrEmpty()) {
                return MediaFilesMapping(photosAnchor, mutableMapOf())
            }
            else {
                val tempPhotoList: MutableMap<String, MediaFileMappingItem> = mutableMapOf()
                val tempPhotoEntry: StringBuilder = StringBuilder(128)
                val tempItemParts: MutableList<String> = ArrayList(5)

                var i = 0
                val len = mediaFilesAll.length
                val sep = ":"[0]
                val semiSep = ";"[0]

                // Characters build up in tempPhotoEntry. Each ':' closes a field, and each ';'
                // closes the last field and then the entry. Example: "1:h:5:a.jpg:e;2:x" yields
                // item 1, while "2:x" has only two fields and is dropped.
                while (i < len) {
                    val ch = mediaFilesAll[i]
                    when (ch) {
                        sep -> {
                            //separator ':' - extract the current field value
                            tempItemParts.add(tempPhotoEntry.toString())
                            tempPhotoEntry.clear()
                        }

                        semiSep -> {
                            //separator ';' - end of item reached
                            tempItemParts.add(tempPhotoEntry.toString())
                            tempPhotoEntry.clear()

                            //Sync backup entry must have 5 elements
                            if (tempItemParts.size == 5) {
                                // We have a Sync photo metadata entry
                                val entry = MediaFileMappingItem(mediaType, tempItemParts[0], tempItemParts[1], tempItemParts[2], tempItemParts[3], tempItemParts[4])
                                // A repeated id keeps the later entry.
                                tempPhotoList[entry.id!!] = entry
                            } else {
                                // Non-Sync backup formatted entry
                                Log.i(Tools.LOG_TAG, "getSavedMediaFilesMappingLazy: Invalid mapping entry: $tempItemParts")
                            }

                            tempItemParts.clear()
                        }

                        else -> {
                            tempPhotoEntry.append(ch)
                        }
                    }

                    i++
                }

                // The last entry has no trailing ';', so its fields are closed here after the
                // loop.
                if (tempPhotoEntry.isNotEmpty()) {
                    tempItemParts.add(tempPhotoEntry.toString())
                    if (tempItemParts.size == 5) {
                        // We have a Sync photo metadata entry
                        val entry = MediaFileMappingItem(mediaType, tempItemParts[0], tempItemParts[1], tempItemParts[2], tempItemParts[3], tempItemParts[4])
                        tempPhotoList[entry.id!!] = entry
                    }
                }

                return MediaFilesMapping(photosAnchor, tempPhotoList)
            }

        } catch(e: Exception) {
            return MediaFilesMapping(null, mutableMapOf())
        }
    }

    /**
     * Parses "originalId:replacedId" pairs into a map keyed by the original id. A missing key, or
     * any entry without exactly two fields, returns null.
     */
    fun getReplacedMediaFilesMapping(mediaType: MediaType): MutableMap<String, String>? {
        try {
            val savedReplacedStore = prefs.getString(getReplacedMediaFileMappingKey(mediaType), null)

            if (savedReplacedStore != null) {
                return savedReplacedStore.split(";")
                    .filter { it.isNotEmpty() }
                    .map { it.split(":") }
                    .associateTo(mutableMapOf()) {
                        if (it.size != 2) throw MatchError("Incorrect preferences")
                        it[0] to it[1]
                    }
            }

        } catch(e: MatchError) {
        }

        return null
    }

    private fun getRestoredMediaFilesMapping(mediaType: MediaType): MutableMap<String, Pair<String, String>>? {
        try {
            // A missing key throws, which the catch turns into null, as it does for a malformed
            // entry.
            val savedRestoredStore = prefs.getString(getRestoredMediaFileMappingKey(mediaType), null) ?: throw MatchError("Incorrect preferences")

            val restoredArray = savedRestoredStore.split(";").filter { it.isNotEmpty() }
            return restoredArray
                .map { it.split(":") }
                .associateTo(mutableMapOf()) {
                    if (it.size != 3) throw MatchError("Incorrect preferences")
                    // Each entry is keyed by its first field, and its second and third fields
                    // become the pair. This is the same layout saveRestoredMediaFile writes.
                    val (uri, id, path) = it
                    uri to Pair(id, path)
                }

        } catch(e: MatchError) {
            return null
        }
    }

    /**
     * Replaces the whole table of the type; an empty map is written as an empty string, which
     * reads back as an empty map.
     */
    fun saveReplacedMediaFiles(mediaType: MediaType, replacedMediaFiles: Map<String, String>) {
        val editor = prefs.edit()

        val preparedMapToSave = replacedMediaFiles.map {
            String.format("%s:%s", it.key, it.value)
        }
        .joinToString(";")

        editor.putString(getReplacedMediaFileMappingKey(mediaType), preparedMapToSave)
        editor.apply()
    }

    /**
     * Writes "key:first:second" entries joined by ';', replacing the table of the type.
     */
    private fun saveRestoredMediaFiles(mediaType: MediaType, restoredMediaFiles: MutableMap<String, Pair<String, String>>) {
        val editor = prefs.edit()

        val preparedMapToSave = restoredMediaFiles
            .map {
                    String.format("%s:%s:%s", it.key, it.value.first, it.value.second)
            }
            .joinToString(";")

        editor.putString(getRestoredMediaFileMappingKey(mediaType), preparedMapToSave)
        editor.apply()
    }

    fun saveRestoredMediaFile(mediaType: MediaType, serverPhotoId: String, displayName: String, ETag: String) {
        // Stored as <Server Id> : <Display Name> : <ETag>
        var restoredMediaFiles = getRestoredMediaFilesMapping(mediaType)
        // A missing or unreadable table starts as an empty map, so this call can replace a
        // malformed saved table.
        if (restoredMediaFiles == null) restoredMediaFiles = mutableMapOf()

        // An existing entry for serverPhotoId keeps its first name and ETag.
        if (!restoredMediaFiles.containsKey(serverPhotoId)) {
            restoredMediaFiles[serverPhotoId] = Pair(displayName, ETag)
        }

        saveRestoredMediaFiles(mediaType, restoredMediaFiles)
    }

    /**
     * Writes "mediaType:direction:parentId:parentModified:size:offset:eTag" for each chunk, joined
     * by ';', using the toString of each field.
     */
    private fun saveMediaFilesChunksMapping(chunks: ArrayList<MediaFileChunk>) {
        val prefsEditor = prefs.edit()

        val preparedToSave = chunks.map {
            String.format("%s:%s:%s:%s:%s:%s:%s", it.mediaType, it.direction, it.parentId, it.parentModified, it.size, it.offset, it.eTag)
        }
        .joinToString(";")

        prefsEditor.putString(KEY_MEDIA_FILES_CHUNKS_MAPPING, preparedToSave)
        prefsEditor.apply()
    }

    /**
     * Parses the chunk list. A missing key, an entry without seven fields, or an unknown media
     * type or direction, which fails the !!, all land in the catch. The result is then null,
     * losing every stored chunk, not just the bad entry.
     */
    fun getSavedMediaFilesChunksMapping(): ArrayList<MediaFileChunk>? {
        return try {
            val savedStore = prefs.getString(KEY_MEDIA_FILES_CHUNKS_MAPPING, null) ?: throw MatchError("Incorrect preferences")

            val chunksArray = ArrayList<MediaFileChunk>()

            savedStore.split(";")
                      .filter { it.isNotEmpty() }
                      .map { it.split(":") }
                      .forEach { parts ->
                          if (parts.size != 7) throw MatchError("Incorrect preferences")
                          chunksArray.add(MediaFileChunk(MediaType.toMediaType(parts[0])!!, SyncWay.fromString(parts[1])!!, parts[2], parts[3], parts[4], parts[5], parts[6]))
                      }
            chunksArray

        } catch(e: Exception) {
            null
        }
    }
}
