/*
 * Exception that wraps a required cause. A null cause is rejected only after the superclass
 * constructor has run.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class CertificateDateException extends Exception {

    public CertificateDateException(Throwable cause) {
        super(cause);
        Intrinsics.checkNotNullParameter(cause, "cause");
    }
}
