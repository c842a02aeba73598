/*
 * Server data info that also carries a mutable device count, which starts at 0.
 */
package com.pellera.android.app;

public final class Limits extends RestDataOnServerInfo {
    private int deviceCount;

    public Limits() {
        // Mask 63 sets all six low bits, so each of the six parent arguments takes the parent's
        // own default and the zeros passed here are ignored.
        super(0, 0, 0, 0, 0, 0, 63, null);
    }

    public final int getDeviceCount() {
        return this.deviceCount;
    }

    public final void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }
}
