/*
 * Lists seven call outcomes. getEntries returns one list of all the constants, built once from
 * values() in declaration order.
 */
package com.pellera.android.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    REJECTED,
    BLOCKED,
    VOICEMAIL,
    ANSWERED_EXTERNALLY;

    private static final EnumEntries<CallType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<CallType> getEntries() {
        return $ENTRIES;
    }
}
