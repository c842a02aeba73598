/*
 * Mutable set of auto-sync settings. It holds flags for enabling auto-sync and SMS sync, for
 * waiting for a network or Wi-Fi, and for limiting sync to Wi-Fi, plus four long date values and
 * two strings. The no-argument constructor turns auto-sync on, sets every other flag false and
 * every long to 0, and leaves both strings empty. The two strings never become null through the
 * constructors or setters, while the primitive fields accept any value. Nothing in the class
 * relates the fields to one another, so callers must keep them consistent.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AutoSyncPreferences {
    private boolean autoSyncEnabled;
    private boolean waitingForNet;
    private boolean waitingForWifi;
    private boolean onlyOnWifi;
    /**
     * The four DateMls fields default to 0, and nothing checks their sign or their order relative
     * to one another.
     */
    private long autoSyncEnabledDateMls;
    private long lastAutoSyncDateMls;
    private long startAutoSyncDateMls;
    private long shutDownDateMls;
    private boolean smsSyncEnabled;
    /**
     * Starts as an empty string and stays non-null, because both the full constructor and
     * setPremiumUntil reject null.
     */
    private String premiumUntil;
    private String actualTypeOfSync;

    public AutoSyncPreferences() {
        // Passes true first because autoSyncEnabled defaults to on. This default must stay in step
        // with the bit 0x1 branch of the mask constructor, which also substitutes true.
        this(true, false, false, false, 0L, 0L, 0L, 0L,false, "", "");
    }

    /**
     * premiumUntil and actualTypeOfSync are passed to Intrinsics.checkNotNullParameter before any field is set. The other
     * arguments are primitives and are stored as given.
     */
    public AutoSyncPreferences(boolean autoSyncEnabled, boolean waitingForNet, boolean waitingForWifi, boolean onlyOnWifi, long autoSyncEnabledDateMls, long lastAutoSyncDateMls, long startAutoSyncDateMls, long shutDownDateMls, boolean smsSyncEnabled, String premiumUntil, String actualTypeOfSync) {
        Intrinsics.checkNotNullParameter(premiumUntil, "premiumUntil");
        Intrinsics.checkNotNullParameter(actualTypeOfSync, "actualTypeOfSync");

        this.autoSyncEnabled = autoSyncEnabled;
        this.waitingForNet = waitingForNet;
        this.waitingForWifi = waitingForWifi;
        this.onlyOnWifi = onlyOnWifi;
        this.autoSyncEnabledDateMls = autoSyncEnabledDateMls;
        this.lastAutoSyncDateMls = lastAutoSyncDateMls;
        this.startAutoSyncDateMls = startAutoSyncDateMls;
        this.shutDownDateMls = shutDownDateMls;
        this.smsSyncEnabled = smsSyncEnabled;
        this.premiumUntil = premiumUntil;
        this.actualTypeOfSync = actualTypeOfSync;
    }

    // Applies the defaults for the arguments flagged in defaultsMask.
    public AutoSyncPreferences(boolean autoSyncEnabled, boolean waitingForNet, boolean waitingForWifi, boolean onlyOnWifi, long autoSyncEnabledDateMls, long lastAutoSyncDateMls, long startAutoSyncDateMls, long shutDownDateMls, boolean smsSyncEnabled, String premiumUntil, String actualTypeOfSync, int defaultsMask, DefaultConstructorMarker marker) {
        // Each bit of defaultsMask selects the default for one argument in declaration order, from
        // 0x1 for autoSyncEnabled up to 0x400 for actualTypeOfSync. For example, mask 0x201
        // replaces autoSyncEnabled with true and premiumUntil with an empty string, and keeps the
        // other nine arguments as given. A masked string is replaced by an empty one, so a null
        // passed in that position never reaches the null check.
        this((defaultsMask & 1) != 0 ? true : autoSyncEnabled,
                (defaultsMask & 2) != 0 ? false : waitingForNet,
                (defaultsMask & 4) != 0 ? false : waitingForWifi,
                (defaultsMask & 8) != 0 ? false : onlyOnWifi,
                (defaultsMask & 0x10) != 0 ? 0L : autoSyncEnabledDateMls,
                (defaultsMask & 0x20) != 0 ? 0L : lastAutoSyncDateMls,
                (defaultsMask & 0x40) != 0 ? 0L : startAutoSyncDateMls,
                (defaultsMask & 0x80) != 0 ? 0L : shutDownDateMls,
                (defaultsMask & 0x100) != 0 ? false : smsSyncEnabled,
                (defaultsMask & 0x200) != 0 ? "" : premiumUntil,
                (defaultsMask & 0x400) != 0 ? "" : actualTypeOfSync);
    }

    public final String getActualTypeOfSync() {
        return actualTypeOfSync;
    }

    public final boolean getAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    public final long getAutoSyncEnabledDateMls() {
        return autoSyncEnabledDateMls;
    }

    public final long getLastAutoSyncDateMls() {
        return lastAutoSyncDateMls;
    }

    public final boolean getOnlyOnWifi() {
        return onlyOnWifi;
    }

    public final String getPremiumUntil() {
        return premiumUntil;
    }

    public final long getShutDownDateMls() {
        return shutDownDateMls;
    }

    public final boolean getSmsSyncEnabled() {
        return smsSyncEnabled;
    }

    public final long getStartAutoSyncDateMls() {
        return startAutoSyncDateMls;
    }

    public final boolean getWaitingForNet() {
        return waitingForNet;
    }

    public final boolean getWaitingForWifi() {
        return waitingForWifi;
    }

    /**
     * Only the two String setters pass their value to Intrinsics.checkNotNullParameter; the other setters accept any value.
     */
    public final void setActualTypeOfSync(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.actualTypeOfSync = value;
    }

    public final void setAutoSyncEnabled(boolean value) {
        // Changing this flag does not update autoSyncEnabledDateMls; callers must set that value
        // separately.
        this.autoSyncEnabled = value;
    }

    public final void setAutoSyncEnabledDateMls(long value) {
        this.autoSyncEnabledDateMls = value;
    }

    public final void setLastAutoSyncDateMls(long value) {
        this.lastAutoSyncDateMls = value;
    }

    public final void setOnlyOnWifi(boolean value) {
        this.onlyOnWifi = value;
    }

    public final void setPremiumUntil(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");

        this.premiumUntil = value;
    }

    public final void setShutDownDateMls(long value) {
        this.shutDownDateMls = value;
    }

    public final void setSmsSyncEnabled(boolean value) {
        this.smsSyncEnabled = value;
    }

    public final void setStartAutoSyncDateMls(long value) {
        this.startAutoSyncDateMls = value;
    }

    public final void setWaitingForNet(boolean value) {
        this.waitingForNet = value;
    }

    public final void setWaitingForWifi(boolean value) {
        this.waitingForWifi = value;
    }
}
