/*
 * Collects the outcome of one media sync. It holds SyncRawSummary references for the client and
 * server sides, a MediaFileBytesSummary of totals, and sixteen int refusal counters. The counters
 * are one for the quota limit, eight for client-side reasons (the seven server reasons plus
 * running out of space) and seven for server-side reasons. Every field is mutable and unchecked,
 * and all three references may be null, so readers must handle a missing client, server or byte
 * summary.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MediaFileSyncSummary {
    private SyncRawSummary client;
    private int clientCancelRefused;
    private int clientChargingRefused;
    private int clientConnectionRefused;
    private int clientDataLimitRefused;
    private int clientErrorRefused;
    /**
     * clientNoSpaceRefused has no server counterpart, here or in MediaFileBytesSummary.
     */
    private int clientNoSpaceRefused;
    private int clientRoamingRefused;
    private int clientWifiLimitRefused;
    /**
     * quotaLimitRefused belongs to neither side; the byte summary keeps a long total under the
     * same name.
     */
    private int quotaLimitRefused;
    private SyncRawSummary server;
    private int serverCancelRefused;
    private int serverChargingRefused;
    private int serverConnectionRefused;
    private int serverDataLimitRefused;
    private int serverErrorRefused;
    private int serverRoamingRefused;
    private int serverWifiLimitRefused;
    /**
     * Both short constructors leave totalBytes null, so code that adds to the byte totals must
     * create this object first.
     */
    private MediaFileBytesSummary totalBytes;

    public MediaFileSyncSummary() {
        // Mask 524287 is 2^19 - 1, one bit for each of the nineteen parameters, so all three
        // references start null and all sixteen counters start at 0.
        this((SyncRawSummary) null, (SyncRawSummary) null, (MediaFileBytesSummary) null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 524287, (DefaultConstructorMarker) null);
    }

    // Client-side changes only, as the changes checker counts them; everything else as in the
    // no-argument constructor.
    public MediaFileSyncSummary(SyncRawSummary client) {
        // Mask 524286 is 524287 with bit 1 cleared, so only client is taken from the argument.
        // Server and totalBytes stay null, and every counter is 0.
        this(client, (SyncRawSummary) null, (MediaFileBytesSummary) null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 524286, (DefaultConstructorMarker) null);
    }

    public final SyncRawSummary getClient() {
        return this.client;
    }

    public final int getClientCancelRefused() {
        return this.clientCancelRefused;
    }

    public final int getClientChargingRefused() {
        return this.clientChargingRefused;
    }

    public final int getClientConnectionRefused() {
        return this.clientConnectionRefused;
    }

    public final int getClientDataLimitRefused() {
        return this.clientDataLimitRefused;
    }

    public final int getClientErrorRefused() {
        return this.clientErrorRefused;
    }

    public final int getClientNoSpaceRefused() {
        return this.clientNoSpaceRefused;
    }

    public final int getClientRoamingRefused() {
        return this.clientRoamingRefused;
    }

    public final int getClientWifiLimitRefused() {
        return this.clientWifiLimitRefused;
    }

    public final int getQuotaLimitRefused() {
        return this.quotaLimitRefused;
    }

    public final SyncRawSummary getServer() {
        return this.server;
    }

    public final int getServerCancelRefused() {
        return this.serverCancelRefused;
    }

    public final int getServerChargingRefused() {
        return this.serverChargingRefused;
    }

    public final int getServerConnectionRefused() {
        return this.serverConnectionRefused;
    }

    public final int getServerDataLimitRefused() {
        return this.serverDataLimitRefused;
    }

    public final int getServerErrorRefused() {
        return this.serverErrorRefused;
    }

    public final int getServerRoamingRefused() {
        return this.serverRoamingRefused;
    }

    public final int getServerWifiLimitRefused() {
        return this.serverWifiLimitRefused;
    }

    public final MediaFileBytesSummary getTotalBytes() {
        return this.totalBytes;
    }

    public final void setClient(SyncRawSummary client) {
        this.client = client;
    }

    public final void setClientCancelRefused(int clientCancelRefused) {
        this.clientCancelRefused = clientCancelRefused;
    }

    public final void setClientChargingRefused(int clientChargingRefused) {
        this.clientChargingRefused = clientChargingRefused;
    }

    public final void setClientConnectionRefused(int clientConnectionRefused) {
        this.clientConnectionRefused = clientConnectionRefused;
    }

    public final void setClientDataLimitRefused(int clientDataLimitRefused) {
        this.clientDataLimitRefused = clientDataLimitRefused;
    }

    public final void setClientErrorRefused(int clientErrorRefused) {
        this.clientErrorRefused = clientErrorRefused;
    }

    public final void setClientNoSpaceRefused(int clientNoSpaceRefused) {
        this.clientNoSpaceRefused = clientNoSpaceRefused;
    }

    public final void setClientRoamingRefused(int clientRoamingRefused) {
        this.clientRoamingRefused = clientRoamingRefused;
    }

    public final void setClientWifiLimitRefused(int clientWifiLimitRefused) {
        this.clientWifiLimitRefused = clientWifiLimitRefused;
    }

    public final void setQuotaLimitRefused(int quotaLimitRefused) {
        this.quotaLimitRefused = quotaLimitRefused;
    }

    public final void setServer(SyncRawSummary server) {
        this.server = server;
    }

    public final void setServerCancelRefused(int serverCancelRefused) {
        this.serverCancelRefused = serverCancelRefused;
    }

    public final void setServerChargingRefused(int serverChargingRefused) {
        this.serverChargingRefused = serverChargingRefused;
    }

    public final void setServerConnectionRefused(int serverConnectionRefused) {
        this.serverConnectionRefused = serverConnectionRefused;
    }

    public final void setServerDataLimitRefused(int serverDataLimitRefused) {
        this.serverDataLimitRefused = serverDataLimitRefused;
    }

    public final void setServerErrorRefused(int serverErrorRefused) {
        this.serverErrorRefused = serverErrorRefused;
    }

    public final void setServerRoamingRefused(int serverRoamingRefused) {
        this.serverRoamingRefused = serverRoamingRefused;
    }

    public final void setServerWifiLimitRefused(int serverWifiLimitRefused) {
        this.serverWifiLimitRefused = serverWifiLimitRefused;
    }

    public final void setTotalBytes(MediaFileBytesSummary totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * The parameter order is client, server, totalBytes, quota, then eight client counters (error,
     * connection, Wi-Fi limit, data limit, roaming, cancel, charging, no space), then seven server
     * counters in the same order without no space. This order differs from the alphabetical field
     * order, and sixteen adjacent ints make a swapped pair easy to miss.
     */
    public MediaFileSyncSummary(SyncRawSummary client, SyncRawSummary server, MediaFileBytesSummary totalBytes, int quotaLimitRefused, int clientErrorRefused, int clientConnectionRefused, int clientWifiLimitRefused, int clientDataLimitRefused, int clientRoamingRefused, int clientCancelRefused, int clientChargingRefused, int clientNoSpaceRefused, int serverErrorRefused, int serverConnectionRefused, int serverWifiLimitRefused, int serverDataLimitRefused, int serverRoamingRefused, int serverCancelRefused, int serverChargingRefused) {
        this.client = client;
        this.server = server;
        this.totalBytes = totalBytes;
        this.quotaLimitRefused = quotaLimitRefused;
        this.clientErrorRefused = clientErrorRefused;
        this.clientConnectionRefused = clientConnectionRefused;
        this.clientWifiLimitRefused = clientWifiLimitRefused;
        this.clientDataLimitRefused = clientDataLimitRefused;
        this.clientRoamingRefused = clientRoamingRefused;
        this.clientCancelRefused = clientCancelRefused;
        this.clientChargingRefused = clientChargingRefused;
        this.clientNoSpaceRefused = clientNoSpaceRefused;
        this.serverErrorRefused = serverErrorRefused;
        this.serverConnectionRefused = serverConnectionRefused;
        this.serverWifiLimitRefused = serverWifiLimitRefused;
        this.serverDataLimitRefused = serverDataLimitRefused;
        this.serverRoamingRefused = serverRoamingRefused;
        this.serverCancelRefused = serverCancelRefused;
        this.serverChargingRefused = serverChargingRefused;
    }

    // Each set bit in mask replaces the matching argument with its default.
    public MediaFileSyncSummary(SyncRawSummary client, SyncRawSummary server, MediaFileBytesSummary totalBytes, int quotaLimitRefused, int clientErrorRefused, int clientConnectionRefused, int clientWifiLimitRefused, int clientDataLimitRefused, int clientRoamingRefused, int clientCancelRefused, int clientChargingRefused, int clientNoSpaceRefused, int serverErrorRefused, int serverConnectionRefused, int serverWifiLimitRefused, int serverDataLimitRefused, int serverRoamingRefused, int serverCancelRefused, int serverChargingRefused, int mask, DefaultConstructorMarker marker) {
        // Bits follow parameter order: 1 client, 2 server, 4 totalBytes, 8 quota, 16 through 2048
        // for the eight client counters, and 4096 through 262144 for the seven server counters.
        // The totalBytes test is written the other way round but has the same effect as the rest.
        // For example, mask 6 keeps client and every counter but sets server and totalBytes to
        // null.
        this((mask & 1) != 0 ? null : client, (mask & 2) != 0 ? null : server, (mask & 4) == 0 ? totalBytes : null, (mask & 8) != 0 ? 0 : quotaLimitRefused, (mask & 16) != 0 ? 0 : clientErrorRefused, (mask & 32) != 0 ? 0 : clientConnectionRefused, (mask & 64) != 0 ? 0 : clientWifiLimitRefused, (mask & 128) != 0 ? 0 : clientDataLimitRefused, (mask & 256) != 0 ? 0 : clientRoamingRefused, (mask & 512) != 0 ? 0 : clientCancelRefused, (mask & 1024) != 0 ? 0 : clientChargingRefused, (mask & 2048) != 0 ? 0 : clientNoSpaceRefused, (mask & 4096) != 0 ? 0 : serverErrorRefused, (mask & 8192) != 0 ? 0 : serverConnectionRefused, (mask & 16384) != 0 ? 0 : serverWifiLimitRefused, (mask & 32768) != 0 ? 0 : serverDataLimitRefused, (mask & 65536) != 0 ? 0 : serverRoamingRefused, (mask & 131072) != 0 ? 0 : serverCancelRefused, (mask & 262144) != 0 ? 0 : serverChargingRefused);
    }
}
