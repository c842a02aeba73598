/*
 * Pairs a client-side and a server-side value, both kept as strings rather than numbers; the
 * constructor and both setters reject null through Kotlin's parameter check.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class CountInfo {
    private String client;
    private String server;

    public CountInfo(String client, String server) {
        Intrinsics.checkNotNullParameter(client, "client");
        Intrinsics.checkNotNullParameter(server, "server");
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
        // The check throws before assignment, so a rejected call leaves the old value in place.
        Intrinsics.checkNotNullParameter(client, "<set-?>");
        this.client = client;
    }

    public final void setServer(String server) {
        Intrinsics.checkNotNullParameter(server, "<set-?>");
        this.server = server;
    }
}
