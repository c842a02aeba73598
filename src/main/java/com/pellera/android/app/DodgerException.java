package com.pellera.android.app;

import N2.l_2;

/**
 * Checked exception that carries only a message. No cause is kept.
 */
public final class DodgerException extends Exception {
    public DodgerException(String message) {
        super(message);
        l_2.e(message, "message");
    }
}
