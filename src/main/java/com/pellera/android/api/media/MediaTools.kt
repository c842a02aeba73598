/*
 * Collects helpers for a media backup feature that reads the device's MediaStore, keeps folder
 * lists in Preferences as JSON and compares local media with the server's file list. Folder
 * discovery in getMediaTypeFolders feeds manageMediaFoldersToSync, which rewrites the selected,
 * all and already-occurred folder keys. getMediaFilesChangesByFolders then hands the selected
 * folders to MediaSyncAdapter to build upload modifications. Server-side deletions and restores
 * come from comparing the server list with the adapter's saved id-to-item mapping, and deletions
 * on Android 11 and later go through a MediaStore delete request. Several functions rewrite shared
 * preference keys, so the order of calls decides what later calls read.
 */
package com.pellera.android.api.media

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.app.ActivityCompat
import com.pellera.android.R
import com.pellera.android.app.ChangesPreview
import com.pellera.android.app.DodgerException
import com.pellera.android.app.MediaFile
import com.pellera.android.app.MediaFileMappingItem
import com.pellera.android.app.MediaFileModification
import com.pellera.android.app.MediaFilesMapping
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.MediaGroup
import com.pellera.android.app.MediaInfo
import com.pellera.android.app.MediaPlan
import com.pellera.android.app.MediaPlanProduct
import com.pellera.android.app.MediaType
import com.pellera.android.app.ModificationType
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestDeviceId
import com.pellera.android.app.StorageException
import com.pellera.android.app.SyncWay
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.Checks
import com.pellera.android.toolkit.Dialogs
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.Notifications
import com.pellera.android.toolkit.Permissions
import com.pellera.android.toolkit.RestApi
import com.pellera.android.toolkit.Tools
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state of its own; persistent state lives in the Preferences and
 * MediaSyncAdapter instances that are passed in or created per call.
 */
object MediaTools {

   /**
    * Fixed content URIs for the primary external volume. On Android 10 and later, setUri replaces
    * the first three with getContentUri(VOLUME_EXTERNAL), and filesUri serves every media type
    * other than photo, video and audio.
    */
   val photoUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
   val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
   val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
   val filesUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
   val NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_ADDED = "NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_ADDED"
   val NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_IGNORED = "NOTIFICATION_ACTION_MEDIA_SYNC_FOLDERS_IGNORED"
   const val PELLERA_DIRECTORY = "MediaBackup"
   /**
    * Rows of size zero are left out by the list, page, folder and size queries below.
    * filesSelection also keeps only MEDIA_TYPE 0 rows, the value MediaStore gives entries that are
    * not image, audio, video or playlist.
    */
   val allSelection = MediaStore.MediaColumns.SIZE + " > 0"
   val filesSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = 0 AND " + allSelection
   /**
    * Request code sent with the delete-consent intent in requestDeletePermission, so the activity
    * can recognise that result when it returns.
    */
   const val REQUEST_PERM_MEDIA_DELETE = 13243

   /**
    * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
    * comes back, so "IMG.jpeg" gives "jpeg" and "README" gives "README".
    */
   fun getMediaFileExtension(displayName: String): String {
      return displayName.substring(
         displayName.lastIndexOf(".") + 1,
         displayName.length
      )
   }

   /**
    * Looks only at the part of the MIME type before the slash. For example "image/png" gives
    * photo, "application/pdf" falls through to file, and a null MIME type gives null rather than
    * file.
    */
   fun getMediaFileType(mimeType: String?): MediaType? {
      return if (mimeType != null) {
         val type = mimeType.substring(0, mimeType.indexOf("/"))
         when (type) {
            "image" -> MediaType.photo
            "video" -> MediaType.video
            "audio" -> MediaType.audio
            else -> return MediaType.file
         }
      } else null
   }

   /**
    * Null when no MIME type can be found for the URI.
    */
   fun getMediaFileTypeFromUri(resolver: ContentResolver, uri: Uri): MediaType? {
      return getMediaFileType(getMimeType(resolver, uri))
   }

   /**
    * Content URIs ask the resolver for the type. Other URIs, such as file paths, are looked up by
    * extension after spaces and commas are removed so that MimeTypeMap can parse them. When
    * MimeTypeMap finds no extension, or any step throws, the text after the last dot of the
    * cleaned string is looked up instead, so the result is null for an unknown extension.
    */
   fun getMimeType(resolver: ContentResolver, uri: Uri): String? {
      var fixedUri = uri.toString()
      fixedUri = fixedUri.replace(" ", "")
         .replace(",", "")
      return try {
         if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            resolver.getType(uri)
         } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(fixedUri)
            if (fileExtension != "") {
               MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension!!.lowercase())
            } else {
               getFileExtensionFromUri(fixedUri)
            }
         }
      } catch (e: Exception) {
         getFileExtensionFromUri(fixedUri)
      }
   }

   private fun getFileExtensionFromUri(uri: String): String? {
      val fileExtension = uri.substring(
         uri.lastIndexOf(".") + 1,
         uri.length
      )
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase())
   }

   /**
    * Builds one MediaFolder per MediaStore bucket across the given media types, with the number of
    * rows each bucket holds, sorted by name. A failing cursor query from queryMediaFiles
    * propagates as StorageException or SecurityException, while a failure on a single row is only
    * reported.
    */
   fun getMediaTypeFolders(
      context: Context,
      mediaTypes: List<MediaType>
   ): MutableList<MediaFolder> {
      // bucket id, bucket name and relative path of every media file
      val allBuckets: MutableList<Triple<String, String?, String?>> = ArrayList()
      val mediaTypeFolders: MutableList<MediaFolder> = ArrayList()
      for (mediaType in mediaTypes) {
         val cursor = queryMediaFiles(context, mediaType)
         // A row that throws is reported with the user name, and the loop moves on to the next
         // row. Rows with a null bucket id are dropped without a report.
         while (cursor.moveToNext()) {
            try {
               val bucketId =
                  cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID))
               val bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME))
               val path = getFilePath(cursor)
               if (bucketId != null) {
                  allBuckets.add(Triple(bucketId, bucketName, path))
               }
            } catch (e: Exception) {
                  AppTools.reportException(
                     e,
                     Preferences(context).userId.credentials.username,
                     arrayOf(Pair("errorText", "getMediaTypeFolders: Exception = $e"))
                  )
            }
         }
         cursor.close()
      }

      /**
       * Calculating count of files in folders.
       */
      val bucketIdGroups = allBuckets.groupBy { it.first }
      // Counts run per bucket id across all requested types, so a bucket with 3 photos and 2
      // videos yields one folder with count 5. Name and path come from the first row seen for that
      // id, which is a photo row when photo comes first in mediaTypes.
      bucketIdGroups.forEach { (key, _) ->
         var countInFolder = 0
         allBuckets.filter { it.first == key }.forEach { item ->
            countInFolder++
         }
         val firstElement =
            allBuckets.first { it.first == key }
            if (!mediaTypeFolders.any { it.id == key }) {
               mediaTypeFolders += MediaFolder(
                  firstElement.first,
                  firstElement.second,
                  firstElement.third,
                  countInFolder
               )
            }

      }
      mediaTypeFolders.sortBy { it.name } // sort names of folders nice way
      return mediaTypeFolders
   }

   // relative path of the file's folder; older Android versions only have the absolute path in DATA
   private fun getFilePath(cursor: Cursor): String? {
      // Example: on Android 10 and later RELATIVE_PATH is read directly, such as "DCIM/Camera/".
      // Earlier, DATA such as "/storage/emulated/0/DCIM/Camera/a.jpg" is cut below the external
      // storage root to "DCIM/Camera/a.jpg", then to its text up to and including the last
      // separator, "DCIM/Camera/".
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))
      } else {
         val data = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
         val path = getFileRelativePath(File(data))
         if (path != null) {
            val indexLv = path.lastIndexOf(File.separator) + 1
            try {
               return path.substring(0, indexLv)
            } catch (e: Exception) {
            }
         }
         path
      }
   }

   /**
    * Removes everything up to the external storage root plus a separator. A file outside that root
    * has no such prefix, so substringAfter returns the whole absolute path unchanged.
    */
   fun getFileRelativePath(file: File): String? {
      try {
         return file.absolutePath!!.substringAfter(
            "${Environment.getExternalStorageDirectory()}${File.separator}"
         )
      } catch (e: Exception) {
         e.printStackTrace()
      }
      return null
   }

   /**
    * Recounts each saved selected folder over the given media types and rewrites the
    * selected-folder key with the fresh counts, keeping id, name and path. Nothing is written when
    * the selection is missing or empty. A folder query failure propagates out of
    * getMediaFilesInFolderCount.
    */
   fun actualizeFoldersToSync(context: Context, prefs: Preferences, mediaTypes: List<MediaType>) {
      val json = prefs.getFolderList(prefs.selectedMediaFoldersKey)
      val selectedFolders = json?.let { GsonTools.deSerializeFolderList(it) }
      val actualizedFolders: MutableList<MediaFolder> = ArrayList()
      if (selectedFolders != null && selectedFolders.isNotEmpty()) {
         for (folder in selectedFolders) {
            var filesCountInFolder = 0
            for (mediaType in mediaTypes) {
               filesCountInFolder += getMediaFilesInFolderCount(context, mediaType, folder)
            }
            actualizedFolders.add(MediaFolder(folder.id, folder.name, folder.path, filesCountInFolder))
         }
         saveFolders(actualizedFolders, prefs, prefs.selectedMediaFoldersKey)
      }
   }

   /**
    * Returns the actualized list of media folders to synchronize, depending on folders that
    * appeared on or disappeared from the device since the last check.
    */
   fun manageMediaFoldersToSync(
      context: Context,
      prefs: Preferences,
      isServiceCall: Boolean
   ): List<MediaFolder> {
      // Only photo and video buckets are looked at here, whichever types are switched on in
      // settings.
      val mediaTypesToSync = listOf(MediaType.photo, MediaType.video)
      val allSavedFolders = GsonTools.deSerializeFolderList(
         prefs.getFolderList(prefs.allMediaFoldersKey)
      )

      val allMediaTypeFolders = getMediaTypeFolders(context, mediaTypesToSync)

      // Folders whose path starts with a restore directory prefix, such as "Pictures/MediaBackup/"
      // or "Movies/MediaBackup/", are kept out of new-folder detection below.
      val savedRestoredFolders = getAllRestoredFolders(allMediaTypeFolders, mediaTypesToSync)

      // With no saved selection, every current folder counts as selected.
      var foldersToSync = (GsonTools.deSerializeFolderList(
         prefs.getFolderList(prefs.selectedMediaFoldersKey)
      ) ?: allMediaTypeFolders).toMutableList()

      // Names already announced once; the branches below never offer these again as new.
      val alreadyOccurredFolders = GsonTools.deSerializeFolderList(
         prefs.getFolderList(prefs.alreadyOccurredMediaFoldersKey)
      ) ?: mutableListOf()

      var newOccurredFolders: List<MediaFolder> = emptyList()

      val isUserFoldersAdder = prefs.addNewFoldersToBackup

      // The first run stores the current folder list as the baseline and changes nothing else.
      // Later runs compare the sizes of the saved and current lists. More current folders with
      // auto-add on puts unseen ones into the selection. Equal sizes with auto-add on clears
      // pending notices. Fewer current folders removes vanished names from the selection. More
      // current folders with auto-add off only records them for a notice. Folders are matched by
      // name, not by id.
      if (allSavedFolders == null) {
         saveFolders(allMediaTypeFolders, prefs, prefs.allMediaFoldersKey)
      } else {
         // Example: saved [DCIM, Download], current [DCIM, Download, WhatsApp], auto-add on.
         // WhatsApp joins foldersToSync unless it was announced before or is a restore folder. A
         // service call returns the widened list but leaves the baseline and the notice list as
         // they were, so the next non-service call finds the same folder again.
         if (allSavedFolders.size < allMediaTypeFolders.size && isUserFoldersAdder) {
            newOccurredFolders = allMediaTypeFolders.filter {
               allSavedFolders.none { folder -> folder.name == it.name } &&
                  alreadyOccurredFolders.none { folderOld -> folderOld.name == it.name } &&
                  savedRestoredFolders.none { saveFolder -> saveFolder.name == it.name }
            }

            if (newOccurredFolders.isNotEmpty()) {
               foldersToSync.addAll(newOccurredFolders)
               if (!isServiceCall) {
                  saveFolders(allMediaTypeFolders, prefs, prefs.allMediaFoldersKey)
                  saveNewOccurredFolders(prefs, newOccurredFolders)
               }
            }
         } else if (allSavedFolders.size == allMediaTypeFolders.size && isUserFoldersAdder) {
            // Pending notices saved by an earlier pass are checked against the baseline. If any of
            // them is missing from the baseline, the whole pending list is cleared. The selection
            // is not changed in this branch.
            val notAddedFolders = GsonTools.deSerializeFolderList(
               prefs.getFolderList(prefs.newOccurredMediaFoldersKey)
            )
            if (notAddedFolders != null) {
               newOccurredFolders = notAddedFolders.filter {
                  allSavedFolders.none { folder -> folder.name == it.name }
               }
               if (newOccurredFolders.isNotEmpty()) {
                  saveNewOccurredFolders(prefs, null)
               }
            }
         } else if (allSavedFolders.size > allMediaTypeFolders.size) {
            // Here newOccurredFolders holds folders that have disappeared from the device. For
            // example, saved [A, B, C] and current [A, B] give [C], which is then removed by name
            // from the selection.
            newOccurredFolders = allSavedFolders.filter {
               allMediaTypeFolders.none { folder -> folder.name == it.name }
            }
            if (newOccurredFolders.isNotEmpty()) {
               foldersToSync = foldersToSync.filter { fllder ->
                  val newFoldersNames = newOccurredFolders.map { it.name }
                  !newFoldersNames.contains(fllder.name)
               }.toMutableList()

               if (!isServiceCall) {
                  saveFolders(allMediaTypeFolders, prefs, prefs.allMediaFoldersKey)
               }
            }
         } else if (allMediaTypeFolders.size > allSavedFolders.size && !isUserFoldersAdder) {
            // With auto-add off, new folders are not selected. They are stored as pending notices
            // for getNewFolderOccurredNotificationText and merged into the already-occurred list,
            // so a later pass does not report them again.
            newOccurredFolders = allMediaTypeFolders.filter {
               allSavedFolders.none { folder -> folder.name == it.name }
            }
            newOccurredFolders = newOccurredFolders.filter { newFolder ->
               alreadyOccurredFolders.none { folderOld -> folderOld.name == newFolder.name } &&
                  savedRestoredFolders.none { backedUpFolder -> backedUpFolder.name == newFolder.name }
            }
            if (newOccurredFolders.isNotEmpty() && !isServiceCall) {
               saveNewOccurredFolders(prefs, newOccurredFolders)

               // save new occurred folders as already occurred, so they are filtered out next time
               val occurredFoldersMerged = alreadyOccurredFolders + newOccurredFolders
               val alreadyOccurredFoldersToSave = occurredFoldersMerged.distinctBy { it.name }
               saveFolders(alreadyOccurredFoldersToSave, prefs, prefs.alreadyOccurredMediaFoldersKey)
            }
         }
      }

      // save actualized folders for sync to pref key
      saveFolders(foldersToSync.distinctBy { it.name }, prefs, prefs.selectedMediaFoldersKey)
      // Duplicate names collapse to their first occurrence, both in the list saved above and in
      // the list returned, so a folder added twice by the branches above appears once. The
      // selection is saved on every call, service calls included.
      return foldersToSync.distinctBy { it.name }
   }

   /**
    * Offers media backup when free space is low and photo sync, video sync or both are off, either
    * as a notification (setNotification true) or as a dialog. Two preference flags record whether
    * the milder level (ten percent or 500 MB) and the stricter level (half of that percentage or
    * 250 MB) were announced. Once an announcement has been made, it repeats only after a week has
    * passed since recommendedMediaSyncLastCheck.
    */
   fun offerMediaSyncDueToStorage(context: Context, setNotification: Boolean) {
      val prefs = Preferences(context)
      val isPermissions = Permissions.isMediaPermissionGranted(context)
      val isDialogShowed20or500 = prefs.dialogShowedAt10PercentOr500MB
      val isDialogShowed5or250 = prefs.dialogShowedAt5PercentOr250MB
      val freeSpaceOfStorage = Tools.getFreeSpaceOnStorage()
      if (isPermissions && !(prefs.photosSyncEnabled && prefs.videosSyncEnabled)) {
         val totalStorageSize = Tools.getTotalStorageSize()
         // Example with 64 GB total: the two percentage limits are 6.4 GB and 3.2 GB, so 3 GB free
         // trips both percentage conditions, while 5 GB free trips only the first.
         val totalSpaceTenPercents = totalStorageSize / 10
         val totalSpaceTwentyPercents = totalSpaceTenPercents / 2
         val setDialog10Percents = freeSpaceOfStorage <= totalSpaceTenPercents
         val setDialog5percents = freeSpaceOfStorage <= totalSpaceTwentyPercents
         // 500 * 1024 * 1024 is 524,288,000, which fits in Int, so the product does not overflow
         // before it is compared with the Long free space.
         val setDialog500MB = freeSpaceOfStorage <= 500 * 1024 * 1024
         val setDialog250MB = freeSpaceOfStorage <= 250 * 1024 * 1024
         if (setDialog10Percents || setDialog5percents || setDialog500MB || setDialog250MB) {
            val isDialog20Or500Showed = isDialogShowed20or500 || isDialogShowed5or250
            val timeIntervalOfLastCheck = prefs.recommendedMediaSyncLastCheck
            val sampleDate = Date(System.currentTimeMillis()).time
            val timeIntervalToNow = sampleDate - timeIntervalOfLastCheck
            // one week in milliseconds
            val checkWeekAgo = isDialog20Or500Showed && timeIntervalToNow >= 604800000L
            val checkAnyDialogAgain = !isDialog20Or500Showed
            // Allows a second announcement when only the milder level was announced and the
            // stricter level has now been reached, for example moving from 8 percent free to 4
            // percent.
            val checkOf10pers = isDialogShowed20or500 && !isDialogShowed5or250 && (setDialog5percents || setDialog250MB)
            // A tap on the notification (setNotification false) shows the dialog it announced.
            if (!setNotification || checkAnyDialogAgain || checkWeekAgo || checkOf10pers) {
               // Computed in float, so 3 GB free of 64 GB gives about 4.69.
               val percentage = (freeSpaceOfStorage.toFloat() / totalStorageSize) * 100
               val space = Formatter.formatFileSize(context, freeSpaceOfStorage)
               val msg = context.getString(
                  R.string.dialog_storageCheck_space, Tools.getPercentString(percentage), space.toString()
               )
               val notificationLabel = context.getString(R.string.dialog_storageCheck_space_notification_label)
               val notificationText = notificationLabel + msg
               // A notification first cancels whatever is shown under the local notification id.
               // The dialog branch posts to the UI thread and casts context to Activity, so a
               // dialog call needs an Activity context.
               if (setNotification) {
                  Notifications.cancelNotification(context, Notifications.NOTIFICATION_LOCAL_ID)
                  val msg2 = context.getString(R.string.dialog_storageCheck_message)
                  Notifications.showMediaSyncOfferWhenStorageFullNotification(context, notificationText, msg2)
               } else {
                  (context as Activity).runOnUiThread { Dialogs.showMediaSyncOfferWhenStorageAlmostFullDialog(context as Activity, prefs, msg) }
               }
               // The milder flag is set only while the stricter level is not reached. Reaching the
               // stricter level sets only its own flag and leaves the milder flag as it was.
               if ((setDialog10Percents || setDialog500MB) && !setDialog5percents && !setDialog250MB) prefs.dialogShowedAt10PercentOr500MB = true
               if (setDialog5percents || setDialog250MB) prefs.dialogShowedAt5PercentOr250MB = true
            }
         }
      }
   }

   /**
    * Lists delete modifications for mapped local files whose id no longer appears among the server
    * files of this type. A local file that replaced another keeps a link to the original id; if
    * that original is still on the server, no deletion is made. Mapping keys must be numeric,
    * because key.toInt() becomes the modification's local id.
    */
   fun getMediaFileModificationsToDelete(
      dbAdapter: MediaSyncAdapter,
      mediaType: MediaType,
      mediaOnServer: List<MediaFile>?,
      savedMediaFilesMapping: Map<String, MediaFileMappingItem>?
   ): List<MediaFileModification> {
      val deleteModifications: MutableList<MediaFileModification> = ArrayList()
      if (savedMediaFilesMapping != null && mediaOnServer != null) {
         // The server list is narrowed to this type by MIME prefix, so a video id never matches an
         // entry in the photo mapping.
         val resolveList = mediaOnServer.filter { getMediaFileType(it.mimeType) == mediaType }

         savedMediaFilesMapping.forEach { (key, value) ->
            val findInServer = resolveList.filter { it.id == key }
            if (findInServer.isEmpty()) {
               var findOriginalServerId = false

               /** Media replaced on the device keeps its original id; if neither id is on the server,
                * the file has to be deleted. */
               val originalId = dbAdapter.getOriginalIdByReplaced(mediaType, key)

               // Example: mapping keys {12, 15} and server ids {12}. Key 15 is missing, so it is
               // deleted if it has no original id, or if its original id, say 9, is also absent
               // from the server.
               if (originalId != null) {
                  val findInServer2 = resolveList.filter { it.id == originalId }
                  findOriginalServerId = findInServer2.isEmpty()
               }
               // we need to make sure that we delete media file with [key] id or it's replaced media
               if (originalId == null || findOriginalServerId) {
                  val mediaFile = dbAdapter.readMediaFile(key, mediaType, true)
                  deleteModifications.add(
                     MediaFileModification(
                        mediaType, SyncWay.fromServer,
                        mediaFile, ModificationType.deleted,
                        key.toInt(),
                        key, ""
                     )
                  )
               }
            }
         }
      }

      return deleteModifications
   }

   /**
    * Collects deletions for the enabled types, only when removing is switched on and the type has
    * a non-empty saved mapping. An exception for one type stops the loop, so later types are
    * skipped and the list gathered so far is returned.
    */
   fun getDeleteModificationsFromServer(context: Context, mediaOnServer: List<MediaFile>?): List<MediaFileModification> {
      val prefs = Preferences(context)
      val dbAdapter = MediaSyncAdapter(context)
      val deleteModifications: MutableList<MediaFileModification> = ArrayList()
      for (mediaType in getEnabledMediaTypes(prefs)) {
         val mediaOnServerByMediaType = filterMediaOnServerByMediaType(mediaOnServer, mediaType)
         val deleteModificationsStatus = dbAdapter.getSavedMediaFilesMapping(mediaType).version
         try {
            if (prefs.mediaSyncRemoving && deleteModificationsStatus != null && deleteModificationsStatus.isNotEmpty()) {
               deleteModifications += getMediaFileModificationsToDelete(dbAdapter, mediaType, mediaOnServerByMediaType, deleteModificationsStatus)
            }
         } catch (e: Exception) {
            Log.e(Tools.LOG_TAG, "getDeleteModificationsFromServer: Exception occurred for $mediaType.\ncause: $e\n${e.cause}")
            e.printStackTrace()
            break
         }
      }
      return deleteModifications
   }

   /**
    * On Android 11 and later, computes server deletions, turns each numeric local id into a
    * MediaStore content URI of its type and, if there are any, asks the user to approve deleting
    * them. The modifications are returned before the user answers. Below Android 11 nothing
    * happens and null is returned.
    */
   fun checkForDeletedMediaFromServer(context: Activity, mediaOnServer: List<MediaFile>?): List<MediaFileModification>? {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         val modifications = getDeleteModificationsFromServer(context, mediaOnServer).filter { it.type == ModificationType.deleted }
         val urisToDelete: MutableList<Uri> = ArrayList()
         modifications.forEach {
            // A luid that is null or not a number is left out of the delete request but stays in
            // the returned list.
            val idValue = it.luid?.toLongOrNull()
            val id = if (it.luid != null && idValue != null) {
               ContentUris.withAppendedId(setUri(it.mediaType), idValue)
            } else {
               null
            }
            if (id != null) urisToDelete.add(id)
         }
         if (urisToDelete.isNotEmpty()) {
            requestDeletePermission(context, urisToDelete)
         }
         return modifications
      }
      return null
   }

   /**
    * The ids follow the list's order after getFilteredMediaOnServer has sorted it by id.
    */
   fun getServerMediaFilesIds(mediaOnServer: MutableList<MediaFile>?, mediaType: MediaType): List<String> {
      val filteredMedia = getFilteredMediaOnServer(mediaOnServer, mediaType)
      return filteredMedia.map { it.id.toString() }.toList()
   }

   /**
    * Sends the ids of the groups in listForRestore as a JSON array to updateSubscriptions and
    * returns its result. A null list returns false without any request, and if
    * deSerializeGroupList gives null an empty array is sent. Each group id must be a non-null
    * numeric string.
    */
   fun updateDevicesToRestore(api: RestApi, deviceId: RestDeviceId, listForRestore: String?): Boolean {
      var groupIds = IntArray(0)
      if (listForRestore != null) {
         GsonTools.deSerializeGroupList(listForRestore)?.forEach { group ->
            groupIds += group.id!!.toInt()
         }
         return api.updateSubscriptions(deviceId, GsonTools.createJsonFromSimplyData(groupIds))
      }
      return false
   }

   /**
    * True when the two values differ by at most 60 in either direction. For example 1000 and 1060
    * give true, while 1000 and 1061 give false.
    */
   fun compareTimestamp(timestampToCompare: Long, timestampOnServer: Long): Boolean {
      return if (timestampToCompare != timestampOnServer) {
         if (timestampToCompare - 60 > timestampOnServer || timestampToCompare + 60 < timestampOnServer) {
            false
         } else {
            true
         }
      } else {
         true
      }
   }

   /**
    * For each type with a saved mapping, removes the entries whose ids are missing from the given
    * server list and saves the mapping with its anchor unchanged. The removal edits the map taken
    * from the adapter before it is saved back. Every server file must have a non-null id.
    */
   fun clearDodgersMediaFileMappings(
      adapter: MediaSyncAdapter,
      unlockedMediaOnServer: List<MediaFile>,
      mediaTypesToSync: List<MediaType>
   ) {
      mediaTypesToSync.forEach { mediaType ->
         val filteredMedia = filterMediaOnServerByMediaType(unlockedMediaOnServer, mediaType)
         val savedMediaFilesMapping = adapter.getSavedMediaFilesMapping(mediaType)
         if (savedMediaFilesMapping.version != null) {
            var mediaListIds: Array<String> = arrayOf()
            filteredMedia.forEach { file ->
               mediaListIds += file.id!!
            }
            val versionToClear = savedMediaFilesMapping.version
            // Example: mapping keys {4, 7, 9} and server ids [4, 9] leave {4, 9}.
            versionToClear.keys.removeAll { !mediaListIds.contains(it) }
            adapter.saveMediaFilesMapping(mediaType, MediaFilesMapping(savedMediaFilesMapping.anchor, versionToClear))
         }
      }
   }

   /**
    * Fetches the server list with false as the second argument. On DodgerException it fetches
    * again with true, removes mapping entries missing from that list, calls unlockMediaFileSync
    * and returns the list. Any other exception gives null, while an exception thrown during the
    * retry propagates to the caller.
    */
   fun getMediaListFromServer(
      api: RestApi,
      adapter: MediaSyncAdapter,
      deviceId: RestDeviceId,
      mediaTypesToSync: List<MediaType>
   ): MutableList<MediaFile>? {
      return try {
         api.getMediaList(deviceId, false)
      } catch (e: Exception) {
         if (e is DodgerException) {
            val mediaList = api.getMediaList(deviceId, true)!!
            clearDodgersMediaFileMappings(adapter, mediaList, mediaTypesToSync)
            api.unlockMediaFileSync(deviceId)
            mediaList
         } else {
            null
         }
      }
   }

   /**
    * Null input gives an empty list. Filtering goes by MIME prefix through getMediaFileType, so
    * files with a null MIME type belong to no type.
    */
   private fun filterMediaOnServerByMediaType(mediaOnServer: List<MediaFile>?, mediaType: MediaType): List<MediaFile> {
      return if (mediaOnServer != null) {
         val filtered = mediaOnServer.filter { getMediaFileType(it.mimeType) == mediaType }
         filtered.toList()
      } else {
         mutableListOf()
      }
   }

   /**
    * Sorts the caller's mutable list in place by id before filtering, so the caller's own list
    * order changes too.
    */
   fun getFilteredMediaOnServer(mediaOnServer: MutableList<MediaFile>?, mediaType: MediaType): List<MediaFile> {
      mediaOnServer?.sortBy { it.id }
      return filterMediaOnServerByMediaType(mediaOnServer, mediaType)
   }

   /**
    * Runs the scan on the IO dispatcher with sendToServer false, which makes
    * manageMediaFoldersToSync act as a service call and skip its baseline writes.
    */
   suspend fun getMediaChanges(
      context: Context?, prefs: Preferences?,
      mediaType: MediaType?
   ): List<MediaFileModification> =
      withContext(Dispatchers.IO) { getMediaModifications(context, false, prefs, mediaType)
   }

   /**
    * On Android 10 and later the per-type URIs come from getContentUri(VOLUME_EXTERNAL), which
    * covers all external volumes, while earlier versions use the fixed primary-volume constants.
    * Every type other than photo, video and audio maps to the Files table.
    */
   fun setUri(mediaType: MediaType): Uri {
      return when (mediaType) {
         MediaType.photo -> (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) else photoUri)!!
         MediaType.video -> (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) else videoUri)!!
         MediaType.audio -> (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) else audioUri)!!
         else -> filesUri
      }
   }

   /**
    * True when a row with this _ID exists in the type's table. A query failure or a null cursor
    * gives false, and the cursor is closed in every case.
    */
   fun mediaFileExists(context: Context, rawId: String, mediaType: MediaType): Boolean {
      var cursor: Cursor? = null
      return try {
         val uri = setUri(mediaType)
         cursor = context.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns._ID),
            Tools.Query.and(MediaStore.MediaColumns._ID),
            arrayOf(rawId),
            null
         )
         cursor?.moveToFirst() ?: false
      } catch (e: Exception) {
         false
      } finally {
         if (cursor != null) {
            cursor.close()
         }
      }

   }

   /**
    * Returns an open cursor over all non-empty rows of the type, which the caller must close.
    * SecurityException, such as a missing media permission, is rethrown unchanged so callers can
    * tell it apart, while every other failure, a null cursor included, becomes StorageException.
    */
   fun queryMediaFiles(context: Context, mediaType: MediaType): Cursor {
      try {
         val uri = setUri(mediaType)
         val selection = if (mediaType == MediaType.file) filesSelection else allSelection
         val cursor = context.contentResolver.query(uri, null, selection, null, null)
                    ?: throw StorageException("queryMediaFiles returned null cursor")
         return cursor
      } catch (e: Exception) {
         if (e is SecurityException) {
            throw e
         } else {
            throw StorageException("queryMediaFiles returned null cursor / cause: $e")
         }
      }
   }

   /**
    * Returns null instead of throwing on failure. The caller owns the cursor and must close it.
    */
   fun queryMediaFileByName(context: Context, name: String, mediaType: MediaType): Cursor? {
      return try {
         val uri = setUri(mediaType)
         context.contentResolver.query(
            uri,
            null,
            Tools.Query.and(MediaStore.MediaColumns.DISPLAY_NAME),
            arrayOf(name),
            null
         )
      } catch (e: Exception) {
         null
      }
   }

   /**
    * Returns a page the caller must close. The null-cursor StorageException thrown inside the try
    * is caught and wrapped again, so its message gains the cause text.
    */
   @Throws(StorageException::class)
   fun queryMediaFilesWithLimitAndOffset(
      context: Context,
      mediaType: MediaType,
      offset: Int,
      limit: Int
   ): Cursor {
      try {
         val uri = setUri(mediaType)
         val selection = if (mediaType == MediaType.file) filesSelection else allSelection
         // Example: offset 100 and limit 50 give rows 101 to 150 by _ID. Unlike queryMediaFiles, a
         // SecurityException is wrapped here too.
         val cursor = queryPageById(context, uri, selection, offset, limit)
                    ?: throw StorageException("queryVideosWithLimitAndOffset returned null cursor")
         return cursor
      } catch (e: Exception) {
         throw StorageException("queryVideosWithLimitAndOffset returned null cursor / cause: $e")
      }
   }

   /**
    * Projects only SIZE, so the cursor carries just the values needed to sum sizes. All failures
    * become StorageException.
    */
   @Throws(StorageException::class)
   fun queryMediaFilesSize(context: Context, mediaType: MediaType): Cursor {
      return try {
         val uri = setUri(mediaType)
         val selection = if (mediaType == MediaType.file) filesSelection else allSelection
         val cursor = context.contentResolver.query(
                 uri, arrayOf(MediaStore.MediaColumns.SIZE), selection, null, null
         ) ?: throw StorageException("queryMediaFilesSize returned null cursor")
         cursor
      } catch (e: Exception) {
         throw StorageException("queryMediaFilesSize returned null cursor / cause: $e")
      }
   }

   /**
    * Looks up a single row by _ID with every column. A missing row gives an empty cursor, not an
    * exception, while a null cursor or a query failure throws StorageException.
    */
   fun queryMediaFile(context: Context, rawId: String, mediaType: MediaType): Cursor {
      return try {
         val uri = setUri(mediaType)
         val cursor = context.contentResolver.query(
            uri, null,
            Tools.Query.and(MediaStore.MediaColumns._ID),
            arrayOf(rawId),
            null
         )
         cursor ?: throw StorageException(
            String.format(
               "queryMediaFile(rawId:'%s') returned null cursor",
               rawId
            )
         )
      } catch (e: Exception) {
         throw StorageException("queryMediaFile returned null cursor / cause: $e")
      }
   }

   /**
    * Same error rules as queryMediaFiles, but limited by folderSelection to one bucket.
    */
   fun queryMediaFilesByFolder(context: Context, mediaType: MediaType, folder: MediaFolder): Cursor {
      return try {
         val uri = setUri(mediaType)
         val cursor = context.contentResolver.query(uri, null, folderSelection(folder), null, null)
                    ?: throw StorageException("queryMediaFilesByFolder returned null cursor")
         cursor
      } catch (e: Exception) {
         if (e is SecurityException) {
            throw e
         } else {
            throw StorageException("queryMediaFilesByFolder returned null cursor / cause: $e")
         }
      }
   }

   // One page of rows ordered by _ID. Before Android 11 LIMIT and OFFSET are appended to the sort
   // order; newer versions no longer accept that, so they go in as query arguments.
   private fun queryPageById(context: Context, uri: Uri, selection: String?, offset: Int, limit: Int): Cursor? =
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
         // The paging clause is carried inside the sort order string, for example "_id LIMIT 50
         // OFFSET 100".
         context.contentResolver.query(uri, null, selection, null,
            MediaStore.MediaColumns._ID + " LIMIT $limit OFFSET $offset"
         )
      } else {
         // These Bundle keys are the values of ContentResolver.QUERY_ARG_LIMIT, QUERY_ARG_OFFSET,
         // QUERY_ARG_SORT_COLUMNS and QUERY_ARG_SQL_SELECTION. No selection arguments are passed
         // because both selection builders write their values into the SQL text.
         val queryArgs = Bundle()
         queryArgs.putInt("android:query-arg-limit", limit)
         queryArgs.putInt("android:query-arg-offset", offset)
         queryArgs.putStringArray("android:query-arg-sort-columns", arrayOf(MediaStore.MediaColumns._ID))
         queryArgs.putString("android:query-arg-sql-selection", selection)
         context.contentResolver.query(uri, null, queryArgs, null)
      }

   /**
    * Pages through one folder's rows in _ID order. A caller that advances offset by limit until an
    * empty cursor comes back visits each row once, as long as rows are not added or removed
    * between pages.
    */
   fun queryMediaFilesByFolderWithLimitAndOffset(
      context: Context,
      mediaType: MediaType,
      folder: MediaFolder,
      offset: Int,
      limit: Int
   ): Cursor {
      try {
         val uri = setUri(mediaType)
         val cursor: Cursor? = queryPageById(context, uri, folderSelection(folder), offset, limit)
         if (cursor == null) {
            throw StorageException("queryMediaFilesByFolderWithLimitAndOffset returned null cursor")
         }
         return cursor
      } catch (e: Exception) {
         throw StorageException("queryMediaFilesByFolderWithLimitAndOffset returned null cursor / cause: $e")
      }
   }

   /**
    * Passes MediaSyncAdapter the folders, the mapping and a fresh list for it to fill, then
    * returns that list. coroutineScope ties the call to the caller's coroutine.
    */
   private suspend fun queryMediaFilesByFolders(
      context: Context,
      sendToServer: Boolean,
      dbAdapter: MediaSyncAdapter,
      folders: List<MediaFolder>,
      mediaFilesMapping: MutableMap<String, MediaFileMappingItem>,
      mediaType: MediaType
   ): MutableList<MediaFileModification> = coroutineScope {
      val modifications: MutableList<MediaFileModification> = ArrayList()
      dbAdapter.getMediaFilesFromDeviceToSend(context, sendToServer, mediaType, folders, mediaFilesMapping, modifications)
      modifications
   }

   /**
    * Labels a folder by its name, adding its top-level path segment in brackets when that differs.
    * For example ("Camera", "DCIM/Camera/") gives "Camera (DCIM)", while ("DCIM", "DCIM/") gives
    * "DCIM". Either part being null gives null.
    */
   fun setMediaFolderLabel(folder: Pair<String?, String?>): String? {
      return if (folder.first != null && folder.second != null) {
         val parentFolder = getParentFolderFromPath(folder.second!!)
         if (parentFolder != folder.first) {
            "${folder.first} (${parentFolder})"
         } else {
            folder.first
         }
      } else {
         null
      }
   }

   /**
    * Returns the first path segment. A path with no separator, or one that starts with a
    * separator, comes back whole, so "/x/y" stays "/x/y".
    */
   fun getParentFolderFromPath(path: String): String {
      val filePath = path.indexOf(File.separator)
      return if (filePath > 0) {
        path.substring(0, filePath)
      } else {
         path
      }
   }

   /**
    * Matches by bucket id when the folder has one, otherwise by bucket display name with single
    * quotes doubled for SQL, so the name "Tom's" becomes BUCKET_DISPLAY_NAME = 'Tom''s'. The id
    * value is placed into the text as it is, and the non-empty-size filter always comes first.
    */
   private fun folderSelection(folder: MediaFolder): String {
      val path = folder.name?.replace("'", "''")
      val columnBy: String
      val value: String?
      if (folder.id != null) {
         columnBy = MediaStore.MediaColumns.BUCKET_ID
         value = folder.id
      } else {
         columnBy = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
         value = path
      }
      return allSelection + " AND " + columnBy + " = " + "'" + value + "'"
   }

   /**
    * Counts all non-empty rows of one type through queryMediaFiles, so it throws the same
    * exceptions.
    */
   fun getMediaFilesCount(context: Context, mediaType: MediaType): Int {
      return Tools.Query.getCount(queryMediaFiles(context, mediaType))
   }

   /**
    * The order is photo then video; audio and file are never returned.
    */
   fun getEnabledMediaTypes(prefs: Preferences): List<MediaType> {
      val mediaTypesToSync: MutableList<MediaType> = ArrayList()
      if (prefs.photosSyncEnabled) mediaTypesToSync.add(MediaType.photo)
      if (prefs.videosSyncEnabled) mediaTypesToSync.add(MediaType.video)
      return mediaTypesToSync
   }

   /**
    * Sums SIZE over every selected folder for each given type, falling back to all current folders
    * when no selection is saved. With both sync switches off the result is 0. Each folder is
    * queried once per type, so a bucket holding both photos and videos adds both sizes.
    */
   fun getMediaFilesTotalSize(context: Context, prefs: Preferences, mediaTypes: List<MediaType>): Long {
      var mediaFilesTotalSizeFromFolders: Long = 0
      if (prefs.photosSyncEnabled || prefs.videosSyncEnabled) {
         val allMediaTypeFolders = getMediaTypeFolders(context, mediaTypes)
         mediaTypes.forEach { mType ->
            val selectedFolders = prefs.getFolderList(prefs.selectedMediaFoldersKey)
               ?.let { GsonTools.deSerializeFolderList(it) } ?: allMediaTypeFolders
            selectedFolders.forEach {
               mediaFilesTotalSizeFromFolders += getMediaFilesTotalSizeFromFoldersByType(context, mType, it)
            }
         }
      }
      return mediaFilesTotalSizeFromFolders
   }

   /**
    * Throws as queryMediaFilesByFolder does when the folder cannot be queried.
    */
   fun getMediaFilesInFolderCount(context: Context, mediaType: MediaType, folder: MediaFolder): Int {
      return Tools.Query.getCount(
         queryMediaFilesByFolder(context, mediaType, folder)
      )
   }

   /**
    * First refreshes the folder selection as a service call, so newly found and vanished folders
    * are reflected without the baseline being rewritten. Then it sums the per-folder counts for
    * this one type.
    */
   fun getMediaFilesCountByFolders(context: Context, prefs: Preferences, mediaType: MediaType): Int {
      var filesCountInFolder = 0
      manageMediaFoldersToSync(context, prefs, true)
      val mediaTypesToSync = listOf(mediaType)
      val allMediaTypeFolders = getMediaTypeFolders(context, mediaTypesToSync)
      val selectedFolders = prefs.getFolderList(prefs.selectedMediaFoldersKey)
         ?.let { GsonTools.deSerializeFolderList(it) } ?: allMediaTypeFolders
      selectedFolders.forEach {
         filesCountInFolder += getMediaFilesInFolderCount(context, mediaType, it)
      }
      return filesCountInFolder
   }

   /**
    * Reads SIZE as a string and parses it. Any failure, such as a null size or a query error, is
    * logged, and the total gathered up to that point is returned.
    */
   fun getMediaFilesTotalSizeFromFoldersByType(context: Context, mediaType: MediaType, folder: MediaFolder): Long {
      var totalSize: Long = 0
      try {
         val mediaFiles = queryMediaFilesByFolder(context, mediaType, folder)
         while (mediaFiles.moveToNext()) {
            val mediaFileSize = mediaFiles.getString(mediaFiles.getColumnIndex(MediaStore.MediaColumns.SIZE)).toLong()
            totalSize += mediaFileSize
         }
         mediaFiles.close()
      } catch (e: Exception) {
         Log.i(Tools.LOG_TAG, "getMediaFilesTotalSizeFromFoldersByType: EXCEPTION!")
         e.printStackTrace()
      }
      return totalSize
   }

   /**
    * Sends the adapter's replaced-id mapping to the server and, on success, clears the replaced
    * and restored records. After a failure it retries up to twice with narrower maps: first only
    * keys the server list still contains, then only entries whose value still exists on the
    * device. Each narrowed map is saved before its retry. If the third attempt fails the saved map
    * is emptied, and an empty narrowed map ends the retries with the last saved map left in place.
    */
   fun remapIdsOnServer(
      api: RestApi,
      adapter: MediaSyncAdapter,
      deviceId: RestDeviceId,
      mediaType: MediaType,
      mediaOnServer: List<MediaFile>
   ) {
      val replacedMediaFilesMapping = adapter.getReplacedMediaFilesMapping(mediaType)
      if (replacedMediaFilesMapping != null && replacedMediaFilesMapping.isNotEmpty()) {
         try {
            processRemap(api, deviceId, adapter, mediaType, replacedMediaFilesMapping)
         } catch (e: Exception) {
            api.close()
            Log.e(
               Tools.LOG_TAG,
               "remapIdsOnServer: Exception occurred in Remapping of ${mediaType}(s) e: ${e.message}" +
                  ". App will filter DELETED MEDIA FROM SERVER in replaced media mapping and will try again."
            )
            val filteredOnServer = filterReplacedMediaMappingOnServer(replacedMediaFilesMapping, mediaOnServer)
            if (filteredOnServer.isNotEmpty()) {
               Log.i(Tools.LOG_TAG, "remapIdsOnServer: trying to use filtered replaced media mapping. [DELETED ON SERVER]")
               try {
                  adapter.saveReplacedMediaFiles(mediaType, filteredOnServer)
                  processRemap(api, deviceId, adapter, mediaType, filteredOnServer)
               } catch (e2: Exception) {
                  api.close()
                  Log.e(
                     Tools.LOG_TAG,
                     "remapIdsOnServer: Exception occurred in Remapping of ${mediaType}(s) e: ${e2.message}" +
                        ". App will filter DELETED MEDIA FROM DEVICE in replaced media mapping and will try again."
                  )
                  val filteredInDevice = filterReplacedMediaMappingInDevice(filteredOnServer, adapter, mediaType)
                  if (filteredInDevice.isNotEmpty()) {
                     Log.i(Tools.LOG_TAG, "remapIdsOnServer: trying to use filtered replaced media mapping. [DELETED IN DEVICE]")
                     try {
                        adapter.saveReplacedMediaFiles(mediaType, filteredInDevice)
                        processRemap(api, deviceId, adapter, mediaType, filteredInDevice)
                     } catch (e3: Exception) {
                        api.close()
                        Log.e(
                           Tools.LOG_TAG,
                           "remapIdsOnServer: Exception occurred in Remapping of ${mediaType}(s) e: ${e3.message}" +
                              ". App tried to filter DELETED MEDIA FROM SERVER AND DEVICE in replaced media mapping and it still FAILS!."
                        )
                        adapter.saveReplacedMediaFiles(mediaType, LinkedHashMap())
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * A false result from the server leaves the adapter's replaced and restored records untouched.
    */
   private fun processRemap(
      restApi: RestApi,
      deviceId: RestDeviceId,
      dbAdapter: MediaSyncAdapter,
      mediaType: MediaType,
      replacedMediaFilesMapping: Map<String, String>
   ) {
      val remapResult = restApi.remapMediaIdsRequest(deviceId, replacedMediaFilesMapping)
      if (remapResult) {
         dbAdapter.deleteReplacedAndRestoredMediaFiles(mediaType)
      }
   }

   /**
    * Keeps entries whose key equals the id of some server file, in their original order. For
    * example {5→8, 6→9} with server ids [5] gives {5→8}.
    */
   private fun filterReplacedMediaMappingOnServer(replacedMediaFilesMapping: Map<String, String>, mediaOnServer: List<MediaFile>): Map<String, String> {

      val resolvedMap: MutableMap<String, String> = LinkedHashMap()

      replacedMediaFilesMapping.forEach { singleMappingItem ->
         val value = singleMappingItem.key
         mediaOnServer.forEach { file ->
            if (file.id == value) {
               resolvedMap[singleMappingItem.key] = singleMappingItem.value
            }
         }
      }
      return resolvedMap.toMap()
   }

   /**
    * Keeps entries whose value still has a row on the device according to the adapter. A query
    * failure or a null cursor drops that entry instead of failing the whole filter.
    */
   private fun filterReplacedMediaMappingInDevice(
      replacedMediaFilesMapping: Map<String, String>,
      dbAdapter: MediaSyncAdapter,
      mediaType: MediaType
   ): Map<String, String> {

      val resolvedMap: MutableMap<String, String> = LinkedHashMap()

      replacedMediaFilesMapping.forEach { singleMappingItem ->
         var mediaFiles: Cursor? = null
         try {
            mediaFiles = dbAdapter.queryMediaFileById(singleMappingItem.value, mediaType)
            if (mediaFiles!!.count > 0) {
               resolvedMap[singleMappingItem.key] = singleMappingItem.value
            }
         } catch (ignored: Exception) {
         } finally {
            mediaFiles?.close()
         }
      }
      return resolvedMap
   }

   /**
    * Returns an empty array when no list is saved. With fullList false, only groups whose
    * activeDevice is false remain.
    */
   fun getMediaGroups(prefs: Preferences, fullList: Boolean): Array<MediaGroup> {
      val json = prefs.getGroupList(prefs.mediaGroupsListKey)
      var groups: List<MediaGroup>? = GsonTools.deSerializeGroupList(json)
      if (!fullList) {
         groups = groups?.filter {
            !it.activeDevice // use inactive groups
         }
      }
      return groups?.toTypedArray() ?: emptyArray()
   }

   /**
    * Null when no group has this id or the saved list is empty.
    */
   fun getMediaGroupName(prefs: Preferences, groupId: String?): String? {
      val groups = getMediaGroups(prefs, true)
      return try {
         groups.first { it.id == groupId }.name
      } catch (e: Exception) {
         null
      }
   }

   /**
    * Unlike getMediaGroupName, this throws NoSuchElementException when no group matches.
    */
   fun isGroupActive(prefs: Preferences, groupId: String?): Boolean {
      return getMediaGroups(prefs, true).first { it.id == groupId }.activeDevice
   }

   /**
    * Builds the text once and then clears the pending list, so a second call returns the empty
    * string. It also returns the empty string when both sync switches are off or nothing is
    * pending.
    */
   fun getNewFolderOccurredNotificationText(context: Context, fromMediaService: Boolean): String? {
      val preferences = Preferences(context)
      var notificationText: String? = ""

      if (preferences.photosSyncEnabled || preferences.videosSyncEnabled) {
         val json = preferences.getFolderList(preferences.newOccurredMediaFoldersKey)
         if (json != null) {
            val newFoldersSaved = GsonTools.deSerializeFolderList(json)

            if (newFoldersSaved != null && newFoldersSaved.isNotEmpty()) {
               notificationText = Tools.getNewFolderText(context, preferences, newFoldersSaved)
               // reset saved new occurred folders
               saveNewOccurredFolders(preferences, null)
            }
         }
      }
      return notificationText
   }

   /**
    * Passing null stores null under the new-folder key, which is how pending notices are cleared.
    */
   private fun saveNewOccurredFolders(preferences: Preferences, newOccurredFolders: List<MediaFolder>?) {
      val folderListJson = if (newOccurredFolders != null) {
         GsonTools.serializeFolderList(newOccurredFolders)
      } else {
         null
      }
      preferences.putFolderList(folderListJson, preferences.newOccurredMediaFoldersKey)
   }

   /**
    * Overwrites whatever list was stored under the given key.
    */
   fun saveFolders(selectedFolders: List<MediaFolder>, prefs: Preferences, folderListKey: String) {
      prefs.putFolderList(GsonTools.serializeFolderList(selectedFolders), folderListKey)
   }

   fun saveMediaInfo(mediaInfo: MediaInfo?, prefs: Preferences) {
      if (mediaInfo != null) {
         prefs.putMediaInfoJson(GsonTools.createJsonFromMediaInfo(mediaInfo))
      }
   }

   /**
    * Stores only groups with a positive count, and writes only when the serialized text differs
    * from the saved one. Null input, or a list that parses to nothing, leaves the saved list
    * unchanged.
    */
   fun saveMediaGroups(prefs: Preferences, groupListJson: String?) {
      if (groupListJson != null) {
         val parsedList = GsonTools.parseGroupList(groupListJson)
         if (parsedList.isNotEmpty()) {
            val groupsWithFiles = parsedList.filter { it.count > 0 }
            val groupListObject = GsonTools.serializeGroupList(groupsWithFiles.toTypedArray())
            val groupListSaved = prefs.getGroupList(prefs.mediaGroupsListKey)
            if (groupListSaved != groupListObject) {
               prefs.putGroupList(groupListObject, prefs.mediaGroupsListKey)
            }
         }
      }
   }

   /**
    * Matches by id only; a null or empty list gives false.
    */
   fun isGroupSaved(group: MediaGroup, devices: List<MediaGroup>?): Boolean {
      if (devices != null && devices.isNotEmpty()) {
         val isGroupExists = devices.any { it.id == group.id }
         if (isGroupExists) return true
      }
      return false
   }

   /**
    * Saved folders that have an id match by id; those without one fall back to matching by name.
    */
   fun isFolderSaved(folder: MediaFolder, savedFolders: List<MediaFolder>): Boolean {
      savedFolders.forEach {
         if (it.id != null) {
            if (it.id == folder.id) return true
         } else if (it.name == folder.name) return true
      }
      return false
   }

   /**
    * Moves five older preference keys into the combined keys. Photo and video folder lists are
    * merged with duplicate names dropped, the already-occurred list is carried over as it is, and
    * the auto-add switch is copied with true as its default. Once any old key is present, all
    * three combined keys are overwritten, with an empty list or null for missing parts. The old
    * keys are then set to null, the state the early return checks for.
    */
   fun restorePreviousSavedFolders(prefs: Preferences) {
      val oldPhotoFolders = GsonTools.deSerializeFolderList(prefs.getFolderList("PhotosAllFoldersList"))
      val oldVideoFolders = GsonTools.deSerializeFolderList(prefs.getFolderList("VideosAllFoldersList"))
      val oldSavedSelectedPhotoFolders = GsonTools.deSerializeFolderList(prefs.getFolderList("PhotosFoldersList"))
      val oldSavedSelectedVideoFolders = GsonTools.deSerializeFolderList(prefs.getFolderList("VideoFoldersList"))
      val oldAlreadyOccurredFolders = GsonTools.deSerializeFolderList(prefs.getFolderList("AlreadyAddedFoldersList"))
      if (oldPhotoFolders == null && oldVideoFolders == null && oldSavedSelectedPhotoFolders == null
                && oldSavedSelectedVideoFolders == null && oldAlreadyOccurredFolders == null) {
         return
      }

      var allSavedFolders: Array<MediaFolder> = emptyArray()
      if (oldPhotoFolders != null) {
         allSavedFolders += oldPhotoFolders
      }
      if (oldVideoFolders != null) {
         allSavedFolders += oldVideoFolders
      }

      var allSelectedFolders: Array<MediaFolder> = emptyArray()

      if (oldSavedSelectedPhotoFolders != null) {
         allSelectedFolders += oldSavedSelectedPhotoFolders
      }
      if (oldSavedSelectedVideoFolders != null) {
         allSelectedFolders += oldSavedSelectedVideoFolders
      }

      val isNewFoldersAdd = prefs.getBoolean("AddNewFoldersToBackup", true)

      val allSavedFoldersList = allSavedFolders.distinctBy { it.name }
      val allSavedFoldersObject = GsonTools.serializeFolderList(allSavedFoldersList)

      prefs.putFolderList(allSavedFoldersObject, prefs.allMediaFoldersKey)

      val allSelectedFoldersList = allSelectedFolders.distinctBy { it.name }


      val photoFoldersSelectedObject = GsonTools.serializeFolderList(allSelectedFoldersList)

      prefs.putFolderList(photoFoldersSelectedObject, prefs.selectedMediaFoldersKey)

      prefs.putFolderList(
         if (oldAlreadyOccurredFolders != null) {
            GsonTools.serializeFolderList(oldAlreadyOccurredFolders)
         } else {
            null
         }, prefs.alreadyOccurredMediaFoldersKey
      )

      prefs.addNewFoldersToBackup = isNewFoldersAdd

      prefs.putFolderList(null, "PhotosFoldersList")
      prefs.putFolderList(null, "VideoFoldersList")
      prefs.putFolderList(null, "PhotosAllFoldersList")
      prefs.putFolderList(null, "VideosAllFoldersList")
      prefs.putFolderList(null, "AlreadyAddedFoldersList")
   }

   /**
    * Collects the folders under each type's restore directory, in the order of mediaTypes.
    */
   private fun getAllRestoredFolders(allMediaTypeFolders: List<MediaFolder>, mediaTypes: List<MediaType>): List<MediaFolder> {
      val allRestoredFolders: MutableList<MediaFolder> = mutableListOf()
      mediaTypes.forEach {
         allRestoredFolders.addAll(getRestoredFolders(allMediaTypeFolders, it))
      }

      return allRestoredFolders
   }

   /**
    * Matches by path prefix. For photo the prefix is "Pictures/MediaBackup/", so a folder with
    * path "Pictures/MediaBackup/abc/" counts as restored. Folders with a null path never match.
    */
   private fun getRestoredFolders(allMediaTypeFolders: List<MediaFolder>, mediaType: MediaType): List<MediaFolder> {
      val restoredFolders: MutableList<MediaFolder> = mutableListOf()
      val defaultMediaFolderPath = "${getDefaultParentDirectory(mediaType)}"
      allMediaTypeFolders.forEach {
         if (it.path?.startsWith(defaultMediaFolderPath) == true) {
            restoredFolders += it
         }
      }
      return restoredFolders.toList()
   }

   /**
    * Formats the plan size in GB, dropping a trailing ".0" and using a comma for the cs_CZ locale.
    * For example 5368709120 bytes gives "5 GB", and 2684354560 bytes gives "2.5 GB", or "2,5 GB"
    * in that locale. With no plan the result is "1 GB".
    */
   fun getCurrentMediaPlanCapacity(context: Context, currentPlan: MediaPlanProduct?): String {
      return if (currentPlan != null) {
         var plan = currentPlan.bytes.toGB().toString()
         val countryCode = AppTools.getLocale(context)
         plan = when {
            plan.endsWith(".0") -> plan.subSequence(0, plan.indexOf(".0")).toString()
            plan.contains(".") && countryCode.toString() == "cs_CZ" -> plan.replace(".", ",")
            else -> plan
         }
         "$plan GB"

      } else {
         "1 GB"
      }
   }

   /**
    * Returns the first product in list order whose byte size is larger than filesSize, so sizes [1
    * GB, 5 GB, 10 GB] with 3 GB of files pick 5 GB. If the list is not in size order, the first
    * larger one wins rather than the smallest. Null when none is larger or the list is null.
    */
   fun getNextMediaPlan(input: MediaPlan, filesSize: Long): MediaPlanProduct? {
      var nextTariff: MediaPlanProduct? = null
      input.mediaPlan?.forEach {
         if (nextTariff == null && it.bytes > filesSize) {
            nextTariff = it
         }
      }
      return nextTariff
   }

   /**
    * Counts what a sync from the server would change for one type without applying it. Restores
    * (created or updated) and deletions are each counted only when their preference switch is on,
    * and totalCount is the number of server files of this type. The caller's list is sorted in
    * place, and manageRestoredMediaFiles gets the saved anchor, or an empty string when there is
    * none.
    */
   fun getServerChangesPreview(
      context: Context,
      prefs: Preferences,
      mediaOnServer: MutableList<MediaFile>?,
      mediaType: MediaType
   ): ChangesPreview {

      val dbAdapter = MediaSyncAdapter(context)

      val mediaFilesMapping = dbAdapter.getSavedMediaFilesMapping(mediaType)
      val savedMediaFilesMapping = mediaFilesMapping.version

      val filteredMedia = getFilteredMediaOnServer(mediaOnServer, mediaType)

      val restoredFilesFromServerModifications = getMediaFilesFromServerToRestore(
         context, mediaType, filteredMedia, savedMediaFilesMapping
      )

      val deletionsFromServerModifications = getMediaFileModificationsToDelete(
         dbAdapter, mediaType, filteredMedia, savedMediaFilesMapping
      )
      dbAdapter.manageRestoredMediaFiles(mediaType, mediaFilesMapping.anchor ?: "")

      val changesPreview = ChangesPreview()
      changesPreview.totalCount = filteredMedia.size
      if (prefs.mediaSyncRestoring) {
         changesPreview.created = restoredFilesFromServerModifications.size
         changesPreview.totalChanges += restoredFilesFromServerModifications.size
      }
      if (prefs.mediaSyncRemoving) {
         changesPreview.deleted = deletionsFromServerModifications.size
         changesPreview.totalChanges += deletionsFromServerModifications.size
      }
      return changesPreview
   }

   /**
    * context, prefs and mType must be non-null, or the !! operators throw NullPointerException.
    * When no mapping is saved, an empty map is passed on.
    */
   suspend fun getMediaModifications(
      context: Context?,
      sendToServer: Boolean,
      prefs: Preferences?,
      mType: MediaType?
   ): List<MediaFileModification> {
      val mediaModifications: MutableList<MediaFileModification> = ArrayList()
      coroutineScope {
         val dbAdapter = MediaSyncAdapter(context!!)
         val mediaFilesMapping = dbAdapter.getSavedMediaFilesMapping(mType!!).version ?: LinkedHashMap()
         mediaModifications.addAll(
            getMediaFilesChangesByFolders(context, sendToServer, dbAdapter, mediaFilesMapping, mType, prefs!!)
         )
      }
      return mediaModifications
   }

   /**
    * Refreshes the folders, as a service call unless sending to the server, then scans the
    * selected folders, or all folders of this type when no selection is saved. With restoring on,
    * restore-directory folders missing from the selection by id are appended and the selection is
    * saved, so folders under the restore directories are scanned too.
    */
   suspend fun getMediaFilesChangesByFolders(
      context: Context, sendToServer: Boolean, dbAdapter: MediaSyncAdapter,
      mediaFilesMapping: MutableMap<String, MediaFileMappingItem>, selectedMediaType: MediaType, prefs: Preferences
   ): MutableList<MediaFileModification> {
      manageMediaFoldersToSync(context, prefs, !sendToServer)
      val allFolders = getMediaTypeFolders(context, listOf(selectedMediaType))
      val json = prefs.getFolderList(prefs.selectedMediaFoldersKey)
      val selectedFolders = if (json != null) GsonTools.deSerializeFolderList(json)!!.toMutableList() else allFolders

      val saveRestoredFolders = prefs.mediaSyncRestoring
      if (saveRestoredFolders) {
         val restoredFolders = getRestoredFolders(allFolders, selectedMediaType)
            .filterNot { restoredFolder ->
               selectedFolders.any { it.id == restoredFolder.id }
            }
         if (restoredFolders.isNotEmpty()) {
            selectedFolders.addAll(restoredFolders)
            saveFolders(selectedFolders, prefs, prefs.selectedMediaFoldersKey)
         }
      }

      return queryMediaFilesByFolders(context, sendToServer, dbAdapter, selectedFolders, mediaFilesMapping, selectedMediaType)
   }

   /**
    * On Android 11 and later, MediaStore.createDeleteRequest builds a system prompt asking the
    * user to approve deleting the URIs, and the answer returns to the activity under
    * REQUEST_PERM_MEDIA_DELETE. A failure to start the prompt is only printed, and earlier
    * versions do nothing.
    */
   fun requestDeletePermission(context: Activity, uriList: List<Uri>) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         val pi = MediaStore.createDeleteRequest(context.contentResolver, uriList)
         try {
            ActivityCompat.startIntentSenderForResult(context, pi.intentSender, REQUEST_PERM_MEDIA_DELETE, null, 0, 0, 0, null)
         } catch (e: IntentSender.SendIntentException) {
             e.printStackTrace()
         }
      }
   }

   /**
    * Counts pending server deletions across the enabled types. If there are any, it opens the
    * warning activity with the count under "mediaFilesToDeleteCount" instead of going on;
    * otherwise it continues to the roaming check with the given sync way. A type without a saved
    * mapping, a null server list or removing switched off adds nothing.
    */
   fun resolveDeletedMediaFilesFromServer(
      context: Activity,
      mediaOnServer: List<MediaFile>?,
      prefs: Preferences,
      syncWay: SyncWay
   ) {
      var modificationsCountToReview = 0
      val dbAdapter = MediaSyncAdapter(context)
      getEnabledMediaTypes(prefs).forEach {
         val savedMediaFilesMapping = dbAdapter.getSavedMediaFilesMapping(it).version
         if (savedMediaFilesMapping != null && mediaOnServer != null && prefs.mediaSyncRemoving) {
            val modifications = getMediaFileModificationsToDelete(dbAdapter, it, mediaOnServer, savedMediaFilesMapping)
            modificationsCountToReview += modifications.size
         }
      }
      if (modificationsCountToReview > 0) {
         val intent = Intent(context, Activities.deleteMediaWarningActivity)
         intent.putExtra("mediaFilesToDeleteCount", modificationsCountToReview)
         context.startActivity(intent)
      } else {
         Checks.checkIfRoamingIsActiveBeforeSync(context, syncWay)
      }

   }

   /**
    * Decides which server files need to be downloaded. Without a saved mapping, a server file
    * whose display name already exists on the device is recorded as restored in the adapter
    * instead of being listed. With a mapping, a name not found in it gives created, and a name
    * present only with different hashes gives updated. Server files need a non-null display name,
    * plus an id and eTag in the path without a mapping.
    */
   fun getMediaFilesFromServerToRestore(
      context: Context,
      mediaType: MediaType,
      mediaOnServer: List<MediaFile>?,
      savedMediaFilesMapping: Map<String, MediaFileMappingItem>?
   ): List<Pair<MediaFile, ModificationType>> {
      // creates
      val restoredFilesFromServerModifications: MutableList<Pair<MediaFile, ModificationType>> = ArrayList()
      val dbAdapter = MediaSyncAdapter(context)

      if (mediaOnServer != null && mediaOnServer.isNotEmpty()) {
         for (mediaFile in mediaOnServer) {
            if (savedMediaFilesMapping == null) {
               // check if file with same name already exists on the phone
               val filesFromDeviceWithSameName = queryMediaFileByName(context, mediaFile.displayName!!, mediaType)
               val sameNameCount = filesFromDeviceWithSameName?.count ?: 0
               filesFromDeviceWithSameName?.close()
               if (sameNameCount != 0) {
                  dbAdapter.saveRestoredMediaFile(mediaType, mediaFile.id!!, mediaFile.displayName!!, mediaFile.eTag!!)
               } else {
                  restoredFilesFromServerModifications += Pair(mediaFile, ModificationType.created)
               }
            } else {
               // Example: server file "a.jpg" with eTag X. A mapping entry named "a.jpg" with eTag
               // Y and fileHash Z gives updated, while one whose eTag or fileHash is X gives
               // nothing.
               val filesFromDeviceWithKey = savedMediaFilesMapping.filter {
                  it.value.displayName == mediaFile.displayName
               }

               if (filesFromDeviceWithKey.isEmpty()) {
                  restoredFilesFromServerModifications += Pair(mediaFile, ModificationType.created)
               } else {
                  val filesFromDeviceWithHash = filesFromDeviceWithKey.filter {
                     it.value.fileHash == mediaFile.eTag || it.value.eTag == mediaFile.eTag
                  }
                  if (filesFromDeviceWithHash.isEmpty()) {
                     // file with same name but another hash is on the phone, so it is modified
                     restoredFilesFromServerModifications += Pair(mediaFile, ModificationType.updated)
                  }
               }
            }
         }
      }
      return restoredFilesFromServerModifications
   }

   /**
    * The when has no else branch, so adding a MediaType value requires a case here.
    */
   fun getDefaultMediaTypeDirectory(mediaType: MediaType): String {
      return when (mediaType) {
         MediaType.photo ->
            Environment.DIRECTORY_PICTURES
         MediaType.video ->
            Environment.DIRECTORY_MOVIES
         MediaType.audio ->
            Environment.DIRECTORY_MUSIC
         MediaType.file ->
            Environment.DIRECTORY_DOWNLOADS
      }
   }

   /**
    * Absolute path with a trailing slash, for example "/storage/emulated/0/Pictures/" for photo
    * when that is the external storage root.
    */
   fun getDefaultMediaTypeStorage(mediaType: MediaType): String {
      val externalStorageDirectoryString = Environment.getExternalStorageDirectory().toString()
      val directoryString = getDefaultMediaTypeDirectory(mediaType)
      return externalStorageDirectoryString + "/" + directoryString + "/"
   }

   /**
    * Relative path of the restore directory for the type, for example "Movies/MediaBackup/" for
    * video; getRestoredFolders matches folder paths against it.
    */
   fun getDefaultParentDirectory(mediaType: MediaType) =
      getDefaultMediaTypeDirectory(mediaType) + "/" + PELLERA_DIRECTORY + "/"

   /**
    * Appends the eTag as a subdirectory below the type's MediaBackup directory. A non-empty eTag
    * is first checked by requireInside so that it resolves inside that directory. A null or empty
    * eTag gives the directory itself with a trailing slash.
    */
   fun getDefaultDirectoryToRestore(mediaType: MediaType, eTag: String?): String {
      if (!eTag.isNullOrEmpty()) {
         requireInside(getDefaultMediaTypeDirectory(mediaType) + "/" + PELLERA_DIRECTORY, eTag)
      }
      return getDefaultMediaTypeDirectory(mediaType) + "/" + PELLERA_DIRECTORY + "/" + (eTag ?: "")
   }

   /**
    * Builds an absolute path string below external storage. A display name that resolves outside
    * the given directory makes requireInside throw IllegalArgumentException.
    */
   fun getDefaultMediaFileUri(modification: MediaFileModification, directory: String): String {
      val externalDirectory = Environment.getExternalStorageDirectory()
      val displayName = modification.file?.displayName
      if (displayName != null) {
         requireInside("$externalDirectory/${directory}", displayName)
      }
      return "$externalDirectory/${directory}/${modification.file?.displayName}"
   }

   /**
    * Canonicalizes the paths, resolving ".." and symbolic links, then walks up from the child's
    * parent: reaching base passes, and running past the filesystem root throws
    * IllegalArgumentException. Example: base "/sdcard/Pictures/MediaBackup" with child "../x.jpg"
    * has parent "/sdcard/Pictures", whose ancestors never equal base, so the loop ends at null.
    * canonicalFile can also throw IOException.
    */
   private fun requireInside(parent: String, child: String) {
      val base = File(parent).canonicalFile
      var current: File? = File(base, child).canonicalFile.parentFile
      while (current != null && current != base) {
         current = current.parentFile
      }
      require(current != null) { "Invalid file name: $child" }
   }

   /**
    * Inserts the size before the extension, for example "clip.mp4" with size 1048576 gives
    * "clip_1048576.mp4". The name must contain a dot, or substring(0, -1) throws.
    */
   fun getNewFileNameWithSizeInBytes(modification: MediaFileModification): String {
      val extensionIndex = modification.file!!.displayName!!.lastIndexOf(".")
      val fileName = modification.file!!.displayName!!.substring(0, extensionIndex)
      val extension = getMediaFileExtension(modification.file!!.displayName!!)
      return "${fileName}_${modification.file!!.size}.$extension"
   }

   /**
    * Leaves a %s placeholder for the caller to fill, and appends the chunksOnly query only when
    * webPEnabled is true.
    */
   fun bigFileUrl(testEnv: Boolean, webPEnabled: Boolean) =
      mediaUrl(testEnv) + "bigfile/%s" + if (webPEnabled) "?chunksOnly=true" else ""

   fun mediaListUrl(testEnv: Boolean) = mediaUrl(testEnv) + "list/"

   fun groupListUrl(testEnv: Boolean) = mediaUrl(testEnv) + "listGroups/"

   fun mediaInfoUrl(testEnv: Boolean) = mediaUrl(testEnv) + "volumeInfo/"

   fun updateSubscriptionsUrl(testEnv: Boolean) = mediaUrl(testEnv) + "updateSubscriptions/"

   fun unlockSyncUrl(testEnv: Boolean) = mediaUrl(testEnv) + "unlockSync/"

   fun syncLockedListUrl(testEnv: Boolean) = mediaUrl(testEnv) + "list?overrideSyncLock=true"

   fun clearChunksOnServerUrl(testEnv: Boolean) =
      mediaUrl(testEnv) + "clearChunks/"

   fun remapUrl(testEnv: Boolean) = mediaUrl(testEnv) + "remap/"

   fun fileUrl(testEnv: Boolean) = mediaUrl(testEnv) + "file/%s/"

   fun chunkListUrl(testEnv: Boolean) = mediaUrl(testEnv) + "listChunks/"

   /**
    * When set, the pellera.server system property overrides both built-in hosts. Every endpoint
    * URL above is built on this prefix, which ends in /media/device-basic/.
    */
   fun mediaUrl(testEnv: Boolean) =
      (System.getProperty("pellera.server") ?: if (testEnv) "https://rc.mediasync.example" else "https://www.mediasync.example") + "/media/device-basic/"

   /**
    * One decimal in the default locale, for example 1572864 bytes gives "1.5", or "1,5" in a
    * locale that uses a comma.
    */
   fun toMBString(bytes: Long): String =
      String.format(Locale.getDefault(), "%.1f", bytes.toMB())

   /**
    * Binary units: 1 GB here is 1024 MB of 1024 * 1024 bytes, returned as a Double.
    */
   fun Long.toGB() = toMB() / 1024

   fun Long.toMB() = toDouble() / 1024 / 1024

   /**
    * Treats the Int as MB and returns bytes, computed in Long so that 4096 gives 4294967296
    * without Int overflow.
    */
   fun Int.toBytes(): Long = this * 1024L * 1024L

   /**
    * For one specific currency value only the plan text is shown. Other currencies add a second
    * line with the formatted monthly amount and the currency.
    */
   fun getCurrentPlanText(context: Context, input: MediaPlan): String {
      return if (input.currentPlan != null) {
         if (input.currentPlan!!.currency == "O2CZK") {
            input.currentPlan!!.text
         } else {
            input.currentPlan!!.text + "\r\n" + context.getString(R.string.dialog_plan_item_month, "",
               AppTools.editAmount(context, input.currentPlan!!.amount), input.currentPlan!!.currency)
         }
      } else {
         context.getString(R.string.dialog_plan_noPlan)
      }
   }

   /**
    * True when any pair's first element equals the modification's luid. A null luid matches a pair
    * whose first element is null.
    */
   fun contains(inputSequence: Array<out Pair<String?, Any?>>, inputModification: MediaFileModification): Boolean {
      inputSequence.forEach {
         if (it.first == inputModification.luid) return true
      }
      return false
   }

   /**
    * Reads at most size bytes from the stream's current position into a new array and wraps that
    * array. The stream moves forward by the number of bytes read.
    */
   @Throws(IOException::class)
   fun getFileChunk(fis: FileInputStream, size: Int): ByteArrayInputStream {
      val data = ByteArray(size)
      fis.read(data, 0, size)
      return ByteArrayInputStream(data)
   }

   /**
    * Replaces input.mediaPlan with a copy that lacks every item equal to nextPlan and returns the
    * same object. A null nextPlan leaves it unchanged.
    */
   fun removeNextPlan(input: MediaPlan, nextPlan: MediaPlanProduct?): MediaPlan {
      var remainingPlans: Array<MediaPlanProduct> = emptyArray()
      if (nextPlan != null) {
         input.mediaPlan!!.forEach {
            if (it != nextPlan) remainingPlans += it
         }
         input.mediaPlan = remainingPlans
      }
      return input
   }

   /**
    * Sets currentPlan to the item whose id equals currentId, then keeps only plans strictly larger
    * in bytes. For example, plans of 1, 5 and 10 GB with the 5 GB one current leave [10 GB].
    * currentId 0 leaves the input as it is, and the input object is changed and returned.
    */
   fun setCurrentMediaPlan(input: MediaPlan): MediaPlan {
      // init current plan according plan saved id
      var higherPlans: Array<MediaPlanProduct> = emptyArray()
      if (input.currentId != 0) {
         input.mediaPlan!!.forEach {
            if (it.id == input.currentId) {
               input.currentPlan = it
            }
         }
         input.mediaPlan!!.forEach {
            if (it.bytes > input.currentPlan!!.bytes) {
               higherPlans += it
            }
         }
         input.mediaPlan = higherPlans
      }
      return input
   }

   /**
    * Copies the whole source with FileChannel.transferTo, and in every case closes both channels,
    * the caller's stream channel included. Opening the source can throw FileNotFoundException,
    * which propagates.
    */
   @Throws(IOException::class)
   fun copyFile(from: File, to: FileOutputStream): Boolean {
      val fromChannel = FileInputStream(from).channel
      val newFileChannel = to.channel
      return try {
         fromChannel.transferTo(0, fromChannel.size(), newFileChannel)
         true
      } catch (e: Exception) {
         false
      } finally {
         fromChannel?.close()
         newFileChannel?.close()
      }

   }

   /**
    * Names the type that is switched off: photo on with video off asks about video, and video on
    * with photo off asks about photo. When both are off or both are on, the default texts for both
    * types stay.
    */
   fun getMediaSyncOfferText(context: Context, prefs: Preferences): String {
      var msg1 = context.getString(R.string.dialog_mediaCheck_both)
      var msg2 = context.getString(R.string.dialog_mediaCheck_both2)
      if (prefs.photosSyncEnabled) {
         if (!prefs.videosSyncEnabled) {
            msg1 = context.getString(R.string.dialog_mediaCheck_video)
            msg2 = context.getString(R.string.dialog_mediaCheck_video2)
         }
      }
      if (!prefs.photosSyncEnabled) {
         if (prefs.videosSyncEnabled) {
            msg1 = context.getString(R.string.dialog_mediaCheck_photo)
            msg2 = context.getString(R.string.dialog_mediaCheck_photo2)
         }
      }
      return context.getString(R.string.dialog_mediaCheck_message, msg1, msg2)
   }

   /**
    * Collects checked groups from the visible rows, plus the saved choice for off-screen rows, and
    * saves them. mediaSyncRestoring becomes true only when isCleanEnabledAction is set and at
    * least one group is chosen. A null list view saves an empty selection and turns restoring off.
    */
   fun saveOtherGroups(prefs: Preferences, listView: ListView?, isCleanEnabledAction: Boolean) {
      var selectedGroups: Array<MediaGroup> = emptyArray()
      if (listView != null) {
         // Row i is paired with adapter position firstVisiblePosition + i. The checkbox must be the
         // row's first child.
         for (i in 0..listView.childCount - 1) {
            val listViewItem = listView.getChildAt(i)
            // Every visible row must be a LinearLayout, or this cast throws ClassCastException.
            val groupItem = listViewItem as LinearLayout
            val mediaGroup = listView.adapter.getItem(listView.firstVisiblePosition + i) as MediaGroup?
            if (mediaGroup != null) {
               val checkbox = groupItem.getChildAt(0)
               if (checkbox is CheckBox && checkbox.isChecked) {
                  selectedGroups += mediaGroup
               }
            }
         }
         // Rows scrolled out of view have no checkbox to read, so their groups keep their saved
         // choice.
         val savedGroups = GsonTools.deSerializeGroupList(prefs.getGroupList(prefs.savedMediaGroupsListKey))
         for (position in 0 until listView.adapter.count) {
            // Skips positions now on screen. For example, with firstVisiblePosition 3 and 4
            // children, positions 3 to 6 were already read from their checkboxes.
            if (position - listView.firstVisiblePosition in 0 until listView.childCount) continue
            val mediaGroup = listView.adapter.getItem(position) as MediaGroup?
            if (mediaGroup != null && isGroupSaved(mediaGroup, savedGroups)) selectedGroups += mediaGroup
         }
      }

      prefs.mediaSyncRestoring = isCleanEnabledAction && selectedGroups.isNotEmpty()
      prefs.putGroupList(GsonTools.serializeGroupList(selectedGroups), prefs.savedMediaGroupsListKey)
   }

}
