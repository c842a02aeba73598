/*
 * Immutable description of one piece of a media file transfer: its media type, sync direction, the
 * parent file's id and modification stamp, and its size, offset and tag. All seven values must be
 * non-null at construction, and none can change afterwards.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class MediaFileChunk {
    private final String ETag;
    private final SyncWay direction;
    private final MediaType mediaType;
    /**
     * Offset and size are kept as strings, not numbers, so any arithmetic on them needs parsing by
     * the caller; no format is checked here.
     */
    private final String offset;
    private final String parentId;
    private final String parentModified;
    private final String size;

    public MediaFileChunk(MediaType mediaType, SyncWay direction, String parentId, String parentModified, String size, String offset, String ETag) {
        // The checks run in parameter order before any field is set, so a null argument throws and
        // no half-filled object is returned.
        Intrinsics.checkNotNullParameter(mediaType, "mediaType");
        Intrinsics.checkNotNullParameter(direction, "direction");
        Intrinsics.checkNotNullParameter(parentId, "parentId");
        Intrinsics.checkNotNullParameter(parentModified, "parentModified");
        Intrinsics.checkNotNullParameter(size, "size");
        Intrinsics.checkNotNullParameter(offset, "offset");
        Intrinsics.checkNotNullParameter(ETag, "ETag");
        this.mediaType = mediaType;
        this.direction = direction;
        this.parentId = parentId;
        this.parentModified = parentModified;
        this.size = size;
        this.offset = offset;
        this.ETag = ETag;
    }

    public final SyncWay getDirection() {
        return this.direction;
    }

    public final String getETag() {
        return this.ETag;
    }

    public final MediaType getMediaType() {
        return this.mediaType;
    }

    public final String getOffset() {
        return this.offset;
    }

    public final String getParentId() {
        return this.parentId;
    }

    public final String getParentModified() {
        return this.parentModified;
    }

    public final String getSize() {
        return this.size;
    }
}
