/*
 * Pairs a restored MediaFile's metadata with an InputStream of its content; both are required
 * non-null and cannot be replaced. The stream is stored as given and is neither read nor closed
 * here.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;

public class RestoredMediaFile {
    private final MediaFile mediaFile;
    private final InputStream mediaFileStream;

    public RestoredMediaFile(MediaFile mediaFile, InputStream mediaFileStream) {
        Intrinsics.checkNotNullParameter(mediaFile, "mediaFile");
        Intrinsics.checkNotNullParameter(mediaFileStream, "mediaFileStream");
        this.mediaFile = mediaFile;
        this.mediaFileStream = mediaFileStream;
    }

    public final MediaFile getMediaFile() {
        return this.mediaFile;
    }

    public final InputStream getMediaFileStream() {
        return this.mediaFileStream;
    }
}
