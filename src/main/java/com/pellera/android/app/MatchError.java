/*
 * Unchecked exception carrying only a message, so code that throws it needs no throws clause.
 */
package com.pellera.android.app;

public final class MatchError extends RuntimeException {
    public MatchError(String message) {
        super(message);
    }
}
