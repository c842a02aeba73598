/*
 * Immutable pair of a collection name and a URI string, both required to be non-null when built;
 * neither is parsed or validated beyond that.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class MediaFileMetadata {
    private final String collection;
    private final String uri;

    public MediaFileMetadata(String collection, String uri) {
        Intrinsics.checkNotNullParameter(collection, "collection");
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.collection = collection;
        this.uri = uri;
    }

    public final String getCollection() {
        return this.collection;
    }

    public final String getUri() {
        return this.uri;
    }
}
