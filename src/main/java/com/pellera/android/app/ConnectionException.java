package com.pellera.android.app;

import N2.l_2;

public final class ConnectionException extends Exception {

    /**
     * Unlike ApiException, this passes both message and cause to l_2.e.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);

        l_2.e(message, "message");
        l_2.e(cause, "cause");
    }
}
