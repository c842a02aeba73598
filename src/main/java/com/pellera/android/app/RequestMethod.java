/*
 * Names the four HTTP request verbs, and getEntries gives them as one shared, ordered list.
 */
package com.pellera.android.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RequestMethod {
    POST,
    GET,
    PUT,
    DELETE;

    private static final EnumEntries<RequestMethod> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<RequestMethod> getEntries() {
        return ENTRIES;
    }
}
