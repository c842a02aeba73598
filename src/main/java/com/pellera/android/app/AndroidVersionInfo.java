/*
 * Immutable version record holding a name, a numeric code and the isRC flag.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidVersionInfo {
    private final int code;
    private final String name;
    private final boolean isRC;

    public AndroidVersionInfo(String name, int code, boolean isRC) {
        // Only name is null-checked. The constructor takes name before code, which is not the
        // field order.
        Intrinsics.checkNotNullParameter(name, "name");

        this.name = name;
        this.code = code;
        this.isRC = isRC;
    }

    public final int getCode() {
        return code;
    }

    public final String getName() {
        return name;
    }

    public final boolean isRC() {
        return isRC;
    }
}
