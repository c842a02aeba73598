package com.pellera.android.app;

import N2.g_2;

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
    public AppVersion(int code, String name, int defaultsMask, g_2 marker) {
        // Bit 1 replaces code with 0 and bit 2 replaces name with null. For example, mask 3 yields
        // AppVersion(0, null) whatever was passed. marker is not read.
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
