/*
 * Mutable pair of a user id and a device id, each null until it is set.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LoginResponse {
    private RestDeviceId deviceId;
    private RestUserId userId;

    public LoginResponse() {
        // Mask 3 covers both bits, so the no-argument constructor leaves userId and deviceId null.
        this((RestUserId) null, (RestDeviceId) null, 3, (DefaultConstructorMarker) null);
    }

    public final RestDeviceId getDeviceId() {
        return this.deviceId;
    }

    public final RestUserId getUserId() {
        return this.userId;
    }

    public final void setDeviceId(RestDeviceId deviceId) {
        this.deviceId = deviceId;
    }

    public final void setUserId(RestUserId userId) {
        this.userId = userId;
    }

    /**
     * The parameter order is userId then deviceId, the reverse of the field declarations, so
     * positional calls must follow this signature.
     */
    public LoginResponse(RestUserId userId, RestDeviceId deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }

    // Each set bit in mask replaces the matching argument with its default.
    public LoginResponse(RestUserId userId, RestDeviceId deviceId, int mask, DefaultConstructorMarker marker) {
        // Bit 1 maps to userId and bit 2 to deviceId. With mask 1, only userId becomes null and
        // deviceId keeps the passed value.
        this((mask & 1) != 0 ? null : userId, (mask & 2) != 0 ? null : deviceId);
    }
}
