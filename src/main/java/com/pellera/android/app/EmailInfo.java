/*
 * Open class pairing an optional email string with a confirmation flag; both can be changed
 * through setters.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class EmailInfo {
    private String email;
    private boolean emailConfirmed;

    public final String getEmail() {
        return this.email;
    }

    public final boolean getEmailConfirmed() {
        return this.emailConfirmed;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setEmailConfirmed(boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    public EmailInfo() {
        // Mask 3 sets both bits, so email starts as null and emailConfirmed as false.
        this(null, false, 3, null);
    }

    public EmailInfo(String email, boolean emailConfirmed) {
        this.email = email;
        this.emailConfirmed = emailConfirmed;
    }

    // Each set bit in mask replaces the matching argument with its default.
    public EmailInfo(String email, boolean emailConfirmed, int mask, DefaultConstructorMarker marker) {
        // For example, mask 2 keeps the given email but forces emailConfirmed to false.
        this((mask & 1) != 0 ? null : email, (mask & 2) != 0 ? false : emailConfirmed);
    }
}
