package com.pellera.android.app;

import N2.l_2;

/**
 * Client and server counts are kept as strings, so no numeric parsing or range check happens here.
 */
public final class CountInfo {
    private String client;
    private String server;

    public CountInfo(String client, String server) {
        l_2.e(client, "client");
        l_2.e(server, "server");
        this.client = client;
        this.server = server;
    }

    public final String getClient() {
        return this.client;
    }

    public final String getServer() {
        return this.server;
    }

    public final void setClient(String client) {
        l_2.e(client, "<set-?>");
        this.client = client;
    }

    public final void setServer(String server) {
        l_2.e(server, "<set-?>");
        this.server = server;
    }
}
