package com.pellera.android.app;

import N2.l_2;

/**
 * Exception for API purpose.
 */
public class ApiException extends Exception {

    /**
     * Exception(String, Throwable) accepts a null cause; only message is passed to l_2.e.
     */
    public ApiException(String message, Throwable throwable) {
        super(message, throwable);
        l_2.e(message, "message");
    }
}
