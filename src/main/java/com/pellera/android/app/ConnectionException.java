package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionException extends Exception {

    /**
     * Unlike ApiException, this passes both message and cause to Intrinsics.checkNotNullParameter.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);

        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(cause, "cause");
    }
}
