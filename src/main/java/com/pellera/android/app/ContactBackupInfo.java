/*
 * Immutable pair of a date string and a count; the constructor rejects a null date through
 * Kotlin's parameter check, and neither value can change afterwards.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class ContactBackupInfo {
    private final int count;
    private final String date;

    public ContactBackupInfo(String date, int count) {
        Intrinsics.checkNotNullParameter(date, "date");
        this.date = date;
        this.count = count;
    }

    public final int getCount() {
        return this.count;
    }

    public final String getDate() {
        return this.date;
    }
}
