/*
 * Checked exception that requires a non-null message, checked after the message has already
 * reached Exception.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class ExpiredSubscriptionException extends Exception {
    public ExpiredSubscriptionException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
