/*
 * Immutable progress report pairing a message with a percentage held as a double; no range is
 * enforced.
 */
package com.pellera.android.app;

public final class SyncProgress {
    private final String message;
    private final double percentage;

    public SyncProgress(String message, double percentage) {
        this.message = message;
        this.percentage = percentage;
    }

    public String getMessage() {
        return message;
    }

    public double getPercentage() {
        return percentage;
    }
}
