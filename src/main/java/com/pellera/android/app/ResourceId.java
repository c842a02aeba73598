/*
 * An immutable pair of a non-null authority string and an integer id, both fixed at construction
 * and only read afterwards.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class ResourceId {
    private final String authority;
    private final int id;

    public ResourceId(String authority, int id) {
        Intrinsics.checkNotNullParameter(authority, "authority");
        this.authority = authority;
        this.id = id;
    }

    public final String getAuthority() {
        return authority;
    }

    public final int getId() {
        return id;
    }
}
