/*
 * Groups client and server SyncRawSummary counts, either of which may be null.
 */
package com.pellera.android.app;

public final class SyncSummary {
    /**
     * A null side means no counts were given for it; the client-only constructor leaves server
     * null.
     */
    private SyncRawSummary client;
    private SyncRawSummary server;

    public SyncSummary(
			SyncRawSummary client,
			SyncRawSummary server) {
        this.client = client;
        this.server = server;
    }

    public SyncSummary() {
        // Leaves both sides null.
        this(null, null);
    }

    // Client-side changes only, as the changes checker counts them.
    public SyncSummary(SyncRawSummary client) {
        this(client, null);
    }

    public SyncRawSummary getClient() {
        return client;
    }

    public SyncRawSummary getServer() {
        return server;
    }

    public void setClient(SyncRawSummary client) {
        this.client = client;
    }

    public void setServer(SyncRawSummary server) {
        this.server = server;
    }
}
