/*
 * Ten long totals for one sync: created and updated amounts, plus eight refusal totals. One
 * refusal total is for the quota limit and seven are for server-side reasons (error, connection,
 * Wi-Fi limit, data limit, roaming, cancel, charging). All fields are plain mutable values with no
 * range checks, so any summing is left to callers. MediaFileSyncSummary keeps int counters under
 * the same server names, but this class has no client-side totals.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MediaFileBytesSummary {
    /**
     * The fields are declared alphabetically, but the constructors take created and updated first,
     * then quota, then the server reasons; use the constructor signature, not this list, for
     * argument order.
     */
    private long created;
    private long quotaLimitRefused;
    private long serverCancelRefused;
    private long serverChargingRefused;
    private long serverConnectionRefused;
    private long serverDataLimitRefused;
    private long serverErrorRefused;
    private long serverRoamingRefused;
    private long serverWifiLimitRefused;
    private long updated;

    public MediaFileBytesSummary() {
        // Mask 1023 sets all ten bits, so every total starts at 0.
        this(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1023, (DefaultConstructorMarker) null);
    }

    public final long getCreated() {
        return this.created;
    }

    public final long getQuotaLimitRefused() {
        return this.quotaLimitRefused;
    }

    public final long getServerCancelRefused() {
        return this.serverCancelRefused;
    }

    public final long getServerChargingRefused() {
        return this.serverChargingRefused;
    }

    public final long getServerConnectionRefused() {
        return this.serverConnectionRefused;
    }

    public final long getServerDataLimitRefused() {
        return this.serverDataLimitRefused;
    }

    public final long getServerErrorRefused() {
        return this.serverErrorRefused;
    }

    public final long getServerRoamingRefused() {
        return this.serverRoamingRefused;
    }

    public final long getServerWifiLimitRefused() {
        return this.serverWifiLimitRefused;
    }

    public final long getUpdated() {
        return this.updated;
    }

    public final void setCreated(long created) {
        this.created = created;
    }

    public final void setQuotaLimitRefused(long quotaLimitRefused) {
        this.quotaLimitRefused = quotaLimitRefused;
    }

    public final void setServerCancelRefused(long serverCancelRefused) {
        this.serverCancelRefused = serverCancelRefused;
    }

    public final void setServerChargingRefused(long serverChargingRefused) {
        this.serverChargingRefused = serverChargingRefused;
    }

    public final void setServerConnectionRefused(long serverConnectionRefused) {
        this.serverConnectionRefused = serverConnectionRefused;
    }

    public final void setServerDataLimitRefused(long serverDataLimitRefused) {
        this.serverDataLimitRefused = serverDataLimitRefused;
    }

    public final void setServerErrorRefused(long serverErrorRefused) {
        this.serverErrorRefused = serverErrorRefused;
    }

    public final void setServerRoamingRefused(long serverRoamingRefused) {
        this.serverRoamingRefused = serverRoamingRefused;
    }

    public final void setServerWifiLimitRefused(long serverWifiLimitRefused) {
        this.serverWifiLimitRefused = serverWifiLimitRefused;
    }

    public final void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * The seven server refusal totals come in the order error, connection, Wi-Fi limit, data
     * limit, roaming, cancel, charging. Every parameter is a long, so a swapped pair compiles
     * silently.
     */
    public MediaFileBytesSummary(long created, long updated, long quotaLimitRefused, long serverErrorRefused, long serverConnectionRefused, long serverWifiLimitRefused, long serverDataLimitRefused, long serverRoamingRefused, long serverCancelRefused, long serverChargingRefused) {
        this.created = created;
        this.updated = updated;
        this.quotaLimitRefused = quotaLimitRefused;
        this.serverErrorRefused = serverErrorRefused;
        this.serverConnectionRefused = serverConnectionRefused;
        this.serverWifiLimitRefused = serverWifiLimitRefused;
        this.serverDataLimitRefused = serverDataLimitRefused;
        this.serverRoamingRefused = serverRoamingRefused;
        this.serverCancelRefused = serverCancelRefused;
        this.serverChargingRefused = serverChargingRefused;
    }

    // Each set bit in mask replaces the matching argument with its default.
    public MediaFileBytesSummary(long created, long updated, long quotaLimitRefused, long serverErrorRefused, long serverConnectionRefused, long serverWifiLimitRefused, long serverDataLimitRefused, long serverRoamingRefused, long serverCancelRefused, long serverChargingRefused, int mask, DefaultConstructorMarker marker) {
        // Bits follow parameter order: 1 created, 2 updated, 4 quota, 8 server error, 16
        // connection, 32 Wi-Fi limit, 64 data limit, 128 roaming, 256 cancel, 512 charging. For
        // example, mask 3 zeroes created and updated and keeps the eight refusal totals.
        this((mask & 1) != 0 ? 0 : created, (mask & 2) != 0 ? 0 : updated, (mask & 4) != 0 ? 0 : quotaLimitRefused, (mask & 8) != 0 ? 0 : serverErrorRefused, (mask & 16) != 0 ? 0 : serverConnectionRefused, (mask & 32) != 0 ? 0 : serverWifiLimitRefused, (mask & 64) != 0 ? 0 : serverDataLimitRefused, (mask & 128) != 0 ? 0 : serverRoamingRefused, (mask & 256) != 0 ? 0 : serverCancelRefused, (mask & 512) != 0 ? 0 : serverChargingRefused);
    }
}
