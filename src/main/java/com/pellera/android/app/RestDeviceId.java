/*
 * A SecuredId subtype that adds a mutable device name and URI, both null by default. Its base part
 * always starts from SecuredId's defaults, since no constructor here passes credentials or an id
 * through.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RestDeviceId extends SecuredId {
    private String name;
    private String uri;

    public final String getName() {
        return this.name;
    }

    public final String getUri() {
        return this.uri;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setUri(String uri) {
        this.uri = uri;
    }

    public RestDeviceId(String name, String uri) {
        // Mask 3 asks SecuredId for its default credentials and id, so real values must be set
        // later through SecuredId's setters.
        super(null, null, 3, null);
        this.name = name;
        this.uri = uri;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public RestDeviceId(String name, String uri, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : name, (mask & 2) != 0 ? null : uri);
    }

    public RestDeviceId() {
        this(null, null, 3, null);
    }
}
