package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UnauthorizedException extends Exception {

    /**
     * With a null cause, the message is null too, since Exception(Throwable) derives it from the
     * cause.
     */
    public UnauthorizedException(Throwable throwable) {
        super(throwable);
    }

    public UnauthorizedException() {
        this(null);
    }

    // Each set bit in mask replaces the matching argument with its default.
    public UnauthorizedException(Throwable throwable, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : throwable);
    }
}
