/*
 * A SecuredId subtype for a user that adds a mutable email, a premium-until string and a
 * registration code, all nullable and null by default. As with RestDeviceId, the base credentials
 * and id always start at SecuredId's defaults and must be set through its setters.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RestUserId extends SecuredId {
    private String email;
    private String premiumUntil;
    private String registrationCode;

    public final String getEmail() {
        return this.email;
    }

    public final String getPremiumUntil() {
        return this.premiumUntil;
    }

    public final String getRegistrationCode() {
        return this.registrationCode;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setPremiumUntil(String premiumUntil) {
        this.premiumUntil = premiumUntil;
    }

    public final void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    public RestUserId(String email, String premiumUntil, String registrationCode) {
        super(null, null, 3, null);
        this.email = email;
        this.premiumUntil = premiumUntil;
        this.registrationCode = registrationCode;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public RestUserId(String email, String premiumUntil, String registrationCode, int mask, DefaultConstructorMarker marker) {
        // Bit 1 is email, 2 is premiumUntil and 4 is registrationCode. Mask 7 from the no-argument
        // constructor nulls all three, while mask 2 would keep email and registrationCode.
        this((mask & 1) != 0 ? null : email, (mask & 2) != 0 ? null : premiumUntil, (mask & 4) != 0 ? null : registrationCode);
    }

    public RestUserId() {
        this(null, null, null, 7, null);
    }
}
