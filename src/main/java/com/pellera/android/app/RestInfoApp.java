/*
 * A mutable name and version pair for one app in the server's app list; both fields are nullable.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RestInfoApp {
    private String name;
    private String version;

    public final String getName() {
        return this.name;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public RestInfoApp(String name, String version) {
        this.name = name;
        this.version = version;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public RestInfoApp(String name, String version, int mask, DefaultConstructorMarker marker) {
        // Bit 1 clears name and bit 2 clears version. The no-argument constructor's mask 3 sets
        // both to null.
        this((mask & 1) != 0 ? null : name, (mask & 2) != 0 ? null : version);
    }

    public RestInfoApp() {
        this(null, null, 3, null);
    }
}
