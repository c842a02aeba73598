/*
 * Holds two mutable counts, one for the device and one for the server. The no-argument constructor
 * starts both at -1 rather than 0, which keeps them apart from a real count of zero.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ItemsCount {
    private int countOnDevice;
    private int countOnServer;

    public ItemsCount() {
        // Mask 3 sets bits 1 and 2, so both zero arguments are discarded and each field becomes
        // -1.
        this(0, 0, 3, (DefaultConstructorMarker) null);
    }

    public final int getCountOnDevice() {
        return this.countOnDevice;
    }

    public final int getCountOnServer() {
        return this.countOnServer;
    }

    public final void setCountOnDevice(int countOnDevice) {
        this.countOnDevice = countOnDevice;
    }

    public final void setCountOnServer(int countOnServer) {
        this.countOnServer = countOnServer;
    }

    public ItemsCount(int countOnDevice, int countOnServer) {
        this.countOnDevice = countOnDevice;
        this.countOnServer = countOnServer;
    }

    // Each set bit in mask replaces the matching argument with its default.
    public ItemsCount(int countOnDevice, int countOnServer, int mask, DefaultConstructorMarker marker) {
        // Bit 1 stands for countOnDevice and bit 2 for countOnServer. For example, ItemsCount(7,
        // 9, 2, null) yields 7 on device and -1 on server.
        this((mask & 1) != 0 ? -1 : countOnDevice, (mask & 2) != 0 ? -1 : countOnServer);
    }
}
