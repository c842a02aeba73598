/*
 * Sync directions and modes, parsed from text through a companion object with a static forwarding
 * method.
 */
package com.pellera.android.app;

public enum SyncWay {
    twoWay,
    twoWaySlow,
    fromClient,
    fromServer,
    archive;

    public static final Companion Companion = new Companion();

    // static twin of the companion's method, for Kotlin callers
    public static SyncWay fromString(String input) {
        return Companion.fromString(input);
    }

    public static final class Companion {
        public SyncWay fromString(String input) {
            // Matching is exact and case-sensitive; only twoWay, fromClient and fromServer map, so
            // "twoWaySlow", "archive" or any other text returns null, and a null input throws
            // NullPointerException.
            switch(input) {
                case "twoWay":
                    return SyncWay.twoWay;
                case "fromClient":
                    return SyncWay.fromClient;
                case "fromServer":
                    return SyncWay.fromServer;
                default:
                    return null;
            }
        }
    }
}
