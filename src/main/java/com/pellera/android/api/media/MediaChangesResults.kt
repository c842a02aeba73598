/*
 * Fetches the modifications for a media type with fromSync false and maps each one to a result,
 * returning a mutable list.
 */
package com.pellera.android.api.media

import android.content.Context

import com.pellera.android.app.MediaType
import com.pellera.android.app.Preferences

suspend fun getMediaChanges(context: Context, prefs: Preferences, mediaType: MediaType) =
    MediaTools.getMediaModifications(context, false, prefs, mediaType).map { it.toResult() }.toMutableList()
