/*
 * A ticket string plus a fast-sync flag for one sync. The flag is fixed at construction, while the
 * ticket can be replaced but never set to null.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class RestSyncInfo {
    private final boolean isFast;
    private String ticket;

    public RestSyncInfo(String ticket, boolean isFast) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        this.ticket = ticket;
        this.isFast = isFast;
    }

    public final String getTicket() {
        return this.ticket;
    }

    public final boolean isFast() {
        return this.isFast;
    }

    public final void setTicket(String ticket) {
        Intrinsics.checkNotNullParameter(ticket, "<set-?>");
        this.ticket = ticket;
    }
}
