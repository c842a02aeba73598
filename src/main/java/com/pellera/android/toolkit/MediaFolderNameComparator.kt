/*
 * Orders MediaFolder items by name, with compareValues putting null names first.
 */
package com.pellera.android.toolkit

import com.pellera.android.app.MediaFolder

class MediaFolderNameComparator : Comparator<MediaFolder> {
    override fun compare(a: MediaFolder, b: MediaFolder): Int = compareValues(a.name, b.name)
}
