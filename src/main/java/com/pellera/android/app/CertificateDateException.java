package com.pellera.android.app;

import N2.l_2;

public final class CertificateDateException extends Exception {

    /**
     * Uses Exception(Throwable), so the message is taken from the cause's toString().
     */
    public CertificateDateException(Throwable cause) {
        super(cause);
        l_2.e(cause, "cause");
    }
}
