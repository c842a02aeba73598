/*
 * An abstract base holding credentials and a string id, extended here by RestDeviceId and
 * RestUserId. The constructor and setter keep credentials non-null, while the id may become null
 * through setId.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class SecuredId {
    private RestCredentials credentials;
    private String id;

    public SecuredId(RestCredentials credentials, String id) {
        Intrinsics.checkNotNullParameter(credentials, "credentials");
        this.credentials = credentials;
        this.id = id;
    }

    public final RestCredentials getCredentials() {
        return this.credentials;
    }

    public final String getId() {
        return this.id;
    }

    public final void setCredentials(RestCredentials credentials) {
        Intrinsics.checkNotNullParameter(credentials, "<set-?>");
        this.credentials = credentials;
    }

    public final void setId(String id) {
        this.id = id;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public SecuredId(RestCredentials credentials, String id, int mask, DefaultConstructorMarker marker) {
        // The defaults are a RestCredentials built from two empty strings and an empty id, so
        // subclasses that pass mask 3 start with non-null values that pass the check.
        this((mask & 1) != 0 ? new RestCredentials("", "") : credentials, (mask & 2) != 0 ? "" : id);
    }

    public SecuredId() {
        this(null, null, 3, null);
    }
}
