/*
 * Orders MediaGroup items by name, with null names sorted first.
 */
package com.pellera.android.toolkit

import com.pellera.android.app.MediaGroup

class MediaGroupNameComparator : Comparator<MediaGroup> {
    override fun compare(a: MediaGroup, b: MediaGroup): Int = compareValues(a.name, b.name)
}
