/*
 * Mutable description of one media item: strings for its ids, URI, dates, names, MIME type and
 * tag, plus a size held as a long. No input is checked, and every string may be null until a
 * constructor or setter fills it. Dates are kept as text and are not parsed here.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MediaFile {
    private String bucketName;
    private String dateTaken;
    private String displayName;
    private String eTag;
    private String groupId;
    private String id;
    private String mimeType;
    private String modified;
    /**
     * Size is the only primitive field, so its default is 0 rather than null.
     */
    private long size;
    private String uri;

    public MediaFile() {
        // Mask 1023 is ten set bits, one per parameter, so every string starts null and size
        // starts at 0.
        this((String) null, (String) null, 0, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, 1023, (DefaultConstructorMarker) null);
    }

    public final String getBucketName() {
        return this.bucketName;
    }

    public final String getDateTaken() {
        return this.dateTaken;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getETag() {
        return this.eTag;
    }

    public final String getGroupId() {
        return this.groupId;
    }

    public final String getId() {
        return this.id;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final String getModified() {
        return this.modified;
    }

    public final long getSize() {
        return this.size;
    }

    public final String getUri() {
        return this.uri;
    }

    public final void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public final void setDateTaken(String dateTaken) {
        this.dateTaken = dateTaken;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setETag(String eTag) {
        this.eTag = eTag;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final void setModified(String modified) {
        this.modified = modified;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * The parameter order (id, groupId, size, uri, dateTaken, and so on) differs from the field
     * declaration order. All but one parameter are strings, so swapped positional arguments
     * compile without complaint.
     */
    public MediaFile(String id, String groupId, long size, String uri, String dateTaken, String displayName, String bucketName, String modified, String mimeType, String eTag) {
        this.id = id;
        this.groupId = groupId;
        this.size = size;
        this.uri = uri;
        this.dateTaken = dateTaken;
        this.displayName = displayName;
        this.bucketName = bucketName;
        this.modified = modified;
        this.mimeType = mimeType;
        this.eTag = eTag;
    }

    // Each set bit in mask replaces the matching argument with its default.
    public MediaFile(String id, String groupId, long size, String uri, String dateTaken, String displayName, String bucketName, String modified, String mimeType, String eTag, int mask, DefaultConstructorMarker marker) {
        // Bits follow parameter order: 1 id, 2 groupId, 4 size, 8 uri, 16 dateTaken, 32
        // displayName, 64 bucketName, 128 modified, 256 mimeType, 512 eTag. For example, mask 12
        // clears size to 0 and uri to null and keeps the rest.
        this((mask & 1) != 0 ? null : id, (mask & 2) != 0 ? null : groupId, (mask & 4) != 0 ? 0 : size, (mask & 8) != 0 ? null : uri, (mask & 16) != 0 ? null : dateTaken, (mask & 32) != 0 ? null : displayName, (mask & 64) != 0 ? null : bucketName, (mask & 128) != 0 ? null : modified, (mask & 256) != 0 ? null : mimeType, (mask & 512) != 0 ? null : eTag);
    }
}
