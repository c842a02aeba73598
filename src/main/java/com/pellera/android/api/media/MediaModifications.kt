package com.pellera.android.api.media

import android.content.Context

import com.pellera.android.app.MediaFileMappingItem
import com.pellera.android.app.MediaFileModification
import com.pellera.android.app.MediaType
import com.pellera.android.app.ModificationType
import com.pellera.android.app.Preferences
import com.pellera.android.app.SyncWay

import kotlinx.coroutines.CoroutineScope

import java.util.concurrent.ConcurrentHashMap

internal suspend fun CoroutineScope.loadMediaModifications(
    context: Context,
    mediaType: MediaType,
    modifications: MutableList<MediaFileModification>,
    fromSync: Boolean,
    prefs: Preferences
) {
    val syncAdapter = MediaSyncAdapter(context)
    // Mutable concurrent copy of the saved mapping, because the folder scan removes the entries it
    // matches. Null when no saved version exists, so no deletions are reported.
    val previousMediaFileMapping: ConcurrentHashMap<String, MediaFileMappingItem>? =
        syncAdapter.getSavedMediaFilesMapping(mediaType).version?.let {
            ConcurrentHashMap(it)
        }

    // Note - following code updates also previousMediaFileMapping - removing modifications that has already been in modifications (creating only new ones)
    val folderModifications =
        MediaTools.getMediaFilesChangesByFolders(context, fromSync, syncAdapter, previousMediaFileMapping ?: mutableMapOf(), mediaType, prefs)
    // Whatever stays in the mapping after this scan matched no current file, so the loop below
    // reports it as deleted.
    modifications.addAll(folderModifications)

    // Update deleted media files
    previousMediaFileMapping?.forEach { (relativeUri, _) ->
        modifications.add(
            // Java constructor: media type, direction, file, type, number, luid, ETag
            MediaFileModification(
                mediaType,
                SyncWay.fromClient,
                null,
                ModificationType.deleted,
                0,
                relativeUri,
                ""
            )
        )
    }
}
