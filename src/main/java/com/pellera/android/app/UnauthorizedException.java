package com.pellera.android.app;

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
}
