/*
 * Mutable pair of change previews, one for the client side and one for the server side, with no
 * null checks on either.
 */
package com.pellera.android.app;

public final class TotalChangesInfo {
    private ChangesPreview client;
    private ChangesPreview server;

    public TotalChangesInfo(ChangesPreview client, ChangesPreview server) {
        this.client = client;
        this.server = server;
    }

    public ChangesPreview getClient() {
        return client;
    }

    public ChangesPreview getServer() {
        return server;
    }

    public void setClient(ChangesPreview client) {
        this.client = client;
    }

    public void setServer(ChangesPreview server) {
        this.server = server;
    }
}
