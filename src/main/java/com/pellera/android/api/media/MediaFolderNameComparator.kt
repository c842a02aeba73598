/*
 * Orders media folders by name in ascending natural order, using compareValues.
 */
package com.pellera.android.api.media

import com.pellera.android.app.MediaFolder

class MediaFolderNameComparator : Comparator<MediaFolder> {
    override fun compare(a: MediaFolder, b: MediaFolder): Int =
        compareValues(a.name, b.name)
}
