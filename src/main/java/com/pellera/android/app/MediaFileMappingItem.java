/*
 * Immutable record that links one media item's id to its hash, version, display name and optional
 * tag, under a media type.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class MediaFileMappingItem {
    private final String displayName;
    /**
     * eTag is the only field the constructor lets be null, so readers of getETag must handle null.
     */
    private final String eTag;
    private final String fileHash;
    private final String id;
    private final MediaType mediaType;
    private final String version;

    public MediaFileMappingItem(MediaType mediaType, String id, String fileHash, String version, String displayName, String eTag) {
        // The five null checks run before assignment, so a null mediaType, id, fileHash, version
        // or displayName throws and no object is built.
        Intrinsics.checkNotNullParameter(mediaType, "mediaType");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(fileHash, "fileHash");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.mediaType = mediaType;
        this.id = id;
        this.fileHash = fileHash;
        this.version = version;
        this.displayName = displayName;
        this.eTag = eTag;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getETag() {
        return this.eTag;
    }

    public final String getFileHash() {
        return this.fileHash;
    }

    public final String getId() {
        return this.id;
    }

    public final MediaType getMediaType() {
        return this.mediaType;
    }

    public final String getVersion() {
        return this.version;
    }
}
