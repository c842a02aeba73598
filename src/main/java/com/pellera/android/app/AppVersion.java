/*
 * Mutable pair of a numeric code and a name. The no-argument constructor gives code 0 and a null
 * name.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AppVersion {
    private int code;
    private String name;

    public AppVersion() {
        this(0, null);
    }
    public AppVersion(int code, String name) {
        this.code = code;
        this.name = name;
    }

    // Applies the defaults for the arguments flagged in defaultsMask.
    public AppVersion(int code, String name, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 1 of defaultsMask replaces code with 0 and bit 2 replaces name with null. For
        // example, mask 3 gives the same result as the no-argument constructor.
        this((defaultsMask & 1) != 0 ? 0 : code, (defaultsMask & 2) != 0 ? null : name);
    }

    public final int getCode() {
        return code;
    }

    public final String getName() {
        return name;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
