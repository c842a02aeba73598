/*
 * Mutable holder of two AppVersion references, one production and one beta, and either may be
 * null. The no-argument constructor leaves both null, and the setters replace them without checks.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AppVersionInfo {
    private AppVersion productionVersion;
    private AppVersion betaVersion;

    public AppVersionInfo() {
        this(null, null);
    }
    public AppVersionInfo(AppVersion productionVersion, AppVersion betaVersion) {
        this.productionVersion = productionVersion;
        this.betaVersion = betaVersion;
    }

    // Applies the defaults for the arguments flagged in defaultsMask.
    public AppVersionInfo(AppVersion productionVersion, AppVersion betaVersion, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 1 of defaultsMask nulls productionVersion and bit 2 nulls betaVersion. For example,
        // mask 2 keeps the given production version but drops the given beta one, and mask 3
        // matches the no-argument constructor.
        this((defaultsMask & 1) != 0 ? null : productionVersion, (defaultsMask & 2) != 0 ? null : betaVersion);
    }

    public final AppVersion getBetaVersion() {
        return betaVersion;
    }

    public final AppVersion getProductionVersion() {
        return productionVersion;
    }

    public final void setBetaVersion(AppVersion appVersion) {
        this.betaVersion = appVersion;
    }

    public final void setProductionVersion(AppVersion appVersion) {
        this.productionVersion = appVersion;
    }
}
