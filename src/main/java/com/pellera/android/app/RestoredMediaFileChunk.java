/*
 * One chunk of a restored media file: the parent file, a stream over this chunk, the chunk's
 * length and whether it is the final chunk.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;

public final class RestoredMediaFileChunk extends RestoredMediaFile {
    private final boolean finalChunk;
    private final long length;

    public final boolean getFinalChunk() {
        return this.finalChunk;
    }

    public final long getLength() {
        return this.length;
    }

    public RestoredMediaFileChunk(MediaFile parentMediaFile, InputStream mediaFileStream, long length, boolean finalChunk) {
        // Java requires the super call to come first, so a null argument is rejected by
        // RestoredMediaFile's check, reported as "mediaFile", before the checks below run.
        super(parentMediaFile, mediaFileStream);
        Intrinsics.checkNotNullParameter(parentMediaFile, "parentMediaFile");
        Intrinsics.checkNotNullParameter(mediaFileStream, "mediaFileStream");
        this.length = length;
        this.finalChunk = finalChunk;
    }
}
