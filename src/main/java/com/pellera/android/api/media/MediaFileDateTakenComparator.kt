/*
 * Orders media files by dateTaken in ascending natural order, using compareValues.
 */
package com.pellera.android.api.media

import com.pellera.android.app.MediaFile

class MediaFileDateTakenComparator : Comparator<MediaFile> {
    override fun compare(a: MediaFile, b: MediaFile): Int =
        compareValues(a.dateTaken, b.dateTaken)
}
