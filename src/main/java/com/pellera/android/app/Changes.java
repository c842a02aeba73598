/*
 * Three constants: all, client and server. getEntries exposes them as a list built once, in that
 * order.
 */
package com.pellera.android.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Changes {
    all,
    client,
    server;

    private static final EnumEntries<Changes> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Changes> getEntries() {
        return $ENTRIES;
    }
}
