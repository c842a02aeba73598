/*
 * The brief server device info plus per-kind counts of data stored on the server; the counts stay
 * null until set.
 */
package com.pellera.android.app;

public final class RestFullServerDeviceInfo extends RestBriefServerDeviceInfo {
    private RestDataOnServerInfo dataOnServer;

    public final RestDataOnServerInfo getDataOnServer() {
        return this.dataOnServer;
    }

    public final void setDataOnServer(RestDataOnServerInfo dataOnServer) {
        this.dataOnServer = dataOnServer;
    }
}
