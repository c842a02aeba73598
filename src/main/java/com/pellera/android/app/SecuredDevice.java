/*
 * A mutable pairing of device credentials with device info. Both may be null, and the no-argument
 * constructor leaves both null.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SecuredDevice {
    private RestCredentials credentials;
    private RestDeviceInfo info;

    public final RestCredentials getCredentials() {
        return this.credentials;
    }

    public final RestDeviceInfo getInfo() {
        return this.info;
    }

    public final void setCredentials(RestCredentials credentials) {
        this.credentials = credentials;
    }

    public final void setInfo(RestDeviceInfo info) {
        this.info = info;
    }

    public SecuredDevice(RestCredentials credentials, RestDeviceInfo info) {
        this.credentials = credentials;
        this.info = info;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public SecuredDevice(RestCredentials credentials, RestDeviceInfo info, int mask, DefaultConstructorMarker marker) {
        // Bit 1 nulls credentials and bit 2 nulls info. Since both defaults are null, any mask
        // gives the same result as passing null for the flagged arguments.
        this((mask & 1) != 0 ? null : credentials, (mask & 2) != 0 ? null : info);
    }

    public SecuredDevice() {
        this(null, null, 3, null);
    }
}
