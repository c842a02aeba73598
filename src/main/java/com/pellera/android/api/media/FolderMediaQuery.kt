/*
 * Collects media file modifications for one media type by querying each folder in pages, running
 * the queries concurrently on the IO dispatcher. For every folder it counts the files, splits them
 * into pages sized by media type and runs one query per page. Each page's cursor goes to the sync
 * adapter together with the previous mapping, which all page jobs share, and the adapter returns
 * that page's modifications. Page results are flattened per folder, folder results are appended in
 * folder order, and the total count and elapsed time are logged.
 */
package com.pellera.android.api.media

import android.content.Context
import android.util.Log

import com.pellera.android.app.MediaFileMappingItem
import com.pellera.android.app.MediaFileModification
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.MediaType
import com.pellera.android.toolkit.Tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import kotlin.math.ceil

internal suspend fun CoroutineScope.queryMediaFilesByFolders(
    mediaType: MediaType,
    folders: List<MediaFolder>?,
    fromSync: Boolean,
    context: Context,
    syncAdapter: MediaSyncAdapter,
    previousMediaFileMapping: MutableMap<String, MediaFileMappingItem>
): List<MediaFileModification> {
    val startTimestamp = System.currentTimeMillis()

    val modifications: MutableList<MediaFileModification> = mutableListOf()

    // Page size per query depends on the media type; for example, videos are fetched one file per
    // query and audio five per query.
    val folderQueryLimit = when (mediaType) {
        MediaType.photo, MediaType.file -> 10
        MediaType.video -> 1
        MediaType.audio -> 5
    }

    // A null folder list skips all querying, so the function returns an empty list and logs a
    // count of 0.
    folders?.let {
        it.map { folder ->
            async(Dispatchers.IO) {
                // Query each folder separately, in pages of folderQueryLimit files
                val mediaFilesCount = MediaTools.getMediaFilesInFolderCount(context, mediaType, folder)
                // Example: 23 photos with a page size of 10 gives ceil(2.3) = 3 pages at offsets
                // 0, 10 and 20, while an empty folder gives 0 pages and no modifications.
                val iterationsCount = ceil(mediaFilesCount.toDouble() / folderQueryLimit.toDouble()).toInt()

                val foldersWithinModificationsArrayDef = (0 until iterationsCount).map { iteration ->
                    async(Dispatchers.IO) {
                        val folderQueryOffset = iteration * folderQueryLimit
                        val cursor = MediaTools.queryMediaFilesByFolderWithLimitAndOffset(
                            context,
                            mediaType,
                            folder,
                            folderQueryOffset,
                            folderQueryLimit
                        )
                        syncAdapter.getModifications(
                            fromSync,
                            previousMediaFileMapping,
                            cursor,
                            mediaType,
                            notifyRow = { _: Long, _: Long -> }
                        )
                    }
                }
                foldersWithinModificationsArrayDef.awaitAll().flatten()
            }
        }.let {
            // Deferreds are awaited in list order, so the result keeps the folder order, and
            // within each folder it keeps the page order, even though the jobs finish in any
            // order.
            it.forEach { deferred -> modifications.addAll(deferred.await()) }
        }
    }

    val modsCount = modifications.size
    val elapsedTime = System.currentTimeMillis() - startTimestamp

    Log.i(
        Tools.LOG_TAG,
        "getMediaModifications ($mediaType) [fromSync = $fromSync]: modifications count = $modsCount | took $elapsedTime ms"
    )

    return modifications
}
