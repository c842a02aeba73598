package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

/**
 * Exception for API purpose.
 */
public class ApiException extends Exception {

    /**
     * Exception(String, Throwable) accepts a null cause; only message is passed to Intrinsics.checkNotNullParameter.
     */
    public ApiException(String message, Throwable throwable) {
        super(message, throwable);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
