/*
 * Checked exception that requires a non-null message; the check runs after the message has reached
 * Exception.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class DodgerException extends Exception {
    public DodgerException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
