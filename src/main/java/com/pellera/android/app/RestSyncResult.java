/*
 * The mutable outcome of a sync: its direction, an optional summary, an optional error and an
 * optional sync type. syncWay is the only field kept non-null, checked by both the constructor and
 * the setter. The no-argument constructor fills syncWay with SyncWay.twoWay and leaves the rest
 * null.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RestSyncResult {
    private Throwable error;
    private SyncSummary summary;
    private SyncWay syncWay;
    private TypeOfSync typeOfSync;

    public RestSyncResult(SyncWay syncWay, SyncSummary summary, Throwable error, TypeOfSync typeOfSync) {
        Intrinsics.checkNotNullParameter(syncWay, "syncWay");
        this.syncWay = syncWay;
        this.summary = summary;
        this.error = error;
        this.typeOfSync = typeOfSync;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public RestSyncResult(SyncWay syncWay, SyncSummary summary, Throwable error, TypeOfSync typeOfSync, int mask, DefaultConstructorMarker marker) {
        // Bits in order: 1 syncWay, 2 summary, 4 error, 8 typeOfSync. The syncWay default is
        // SyncWay.twoWay rather than null, so the main constructor's check passes. Mask 15 from
        // the no-argument constructor replaces all four arguments.
        this((mask & 1) != 0 ? SyncWay.twoWay : syncWay, (mask & 2) != 0 ? null : summary, (mask & 4) != 0 ? null : error, (mask & 8) != 0 ? null : typeOfSync);
    }

    public final Throwable getError() {
        return this.error;
    }

    public final SyncSummary getSummary() {
        return this.summary;
    }

    public final SyncWay getSyncWay() {
        return this.syncWay;
    }

    public final TypeOfSync getTypeOfSync() {
        return this.typeOfSync;
    }

    public final void setError(Throwable error) {
        this.error = error;
    }

    public final void setSummary(SyncSummary summary) {
        this.summary = summary;
    }

    public final void setSyncWay(SyncWay syncWay) {
        Intrinsics.checkNotNullParameter(syncWay, "<set-?>");
        this.syncWay = syncWay;
    }

    public final void setTypeOfSync(TypeOfSync typeOfSync) {
        this.typeOfSync = typeOfSync;
    }

    public RestSyncResult() {
        this(null, null, null, null, 15, null);
    }
}
