/*
 * Modification of a media file that adds a media type, direction, the file itself and a tag to the
 * parent's fields.
 */
package com.pellera.android.app;

import java.util.Objects;

public final class MediaFileModification extends Modification {
    /**
     * ETag is the only field that can change after construction, through setETag; the other three
     * are final.
     */
    private String ETag;
    private final MediaType mediaType;
    private final SyncWay direction;
    private final MediaFile file;

    public MediaFileModification(MediaType mediaType, SyncWay direction, MediaFile file, ModificationType type, int size, String message, String ETag) {
        // The parent needs a PimType, which is derived from mediaType here. If that lookup returns
        // null, requireNonNull throws NullPointerException before any field of this class is set.
        super(Objects.requireNonNull(PimType.Companion.fromMediaType(mediaType)), type, size, message);
        this.mediaType = mediaType;
        this.direction = direction;
        this.file = file;
        this.ETag = ETag;
    }

    public final SyncWay getDirection() {
        return this.direction;
    }

    public final String getETag() {
        return this.ETag;
    }

    public final MediaFile getFile() {
        return this.file;
    }

    public final MediaType getMediaType() {
        return this.mediaType;
    }

    public final void setETag(String ETag) {
        this.ETag = ETag;
    }
}
