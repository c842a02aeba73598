package com.pellera.android.app;

import G2.a_2;
import G2.b_2;

public enum Changes {
    /**
     * The constant names are lowercase, and name() and valueOf() use them exactly as written.
     */
    all,
    client,
    server;

    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
