package com.pellera.android.app;

import G2.a_2;
import G2.b_2;

public enum CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    REJECTED,
    BLOCKED,
    VOICEMAIL,
    ANSWERED_EXTERNALLY;

    /**
     * Built from values(), so it follows the declaration order of the constants.
     */
    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
