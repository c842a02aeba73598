package com.pellera.android.app;

import N2.l_2;

public final class AndroidVersionInfo {
    private final int code;
    private final String name;
    private final boolean isRC;

    /**
     * The parameter order is name, code, isRC, which differs from the field order.
     */
    public AndroidVersionInfo(String name, int code, boolean isRC) {
        l_2.e(name, "name");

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
