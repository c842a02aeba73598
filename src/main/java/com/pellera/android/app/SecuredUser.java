/*
 * An immutable pairing of a user's credentials with their UserInfo; both are checked non-null at
 * construction and cannot be replaced.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class SecuredUser {
    private final RestCredentials credentials;
    private final UserInfo info;

    public SecuredUser(RestCredentials credentials, UserInfo info) {
        Intrinsics.checkNotNullParameter(credentials, "credentials");
        Intrinsics.checkNotNullParameter(info, "info");
        this.credentials = credentials;
        this.info = info;
    }

    public final RestCredentials getCredentials() {
        return this.credentials;
    }

    public final UserInfo getInfo() {
        return this.info;
    }
}
