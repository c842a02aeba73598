/*
 * Outcome of one contact modification: the base ModificationResult fields plus version, hash
 * version, photo checksum and account, all fixed at construction. pimType and type must be
 * non-null, while the four contact-specific values may be null.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class ContactModificationResult extends ModificationResult {
    private final AccountInfo account;
    private final String hashVersion;
    private final String photoChecksum;
    private final String version;

    public final AccountInfo getAccount() {
        return this.account;
    }

    public final String getHashVersion() {
        return this.hashVersion;
    }

    public final String getPhotoChecksum() {
        return this.photoChecksum;
    }

    public final String getVersion() {
        return this.version;
    }

    /**
     * Builds a new plain ModificationResult from the four base values only, leaving out version,
     * hash version, photo checksum and account.
     */
    public final ModificationResult toModificationResult() {
        return new ModificationResult(getPimType(), getType(), getNumber(), getLuid());
    }

    public ContactModificationResult(PimType pimType, ModificationType type, int number, String luid, String version, String hashVersion, String photoChecksum, AccountInfo account) {
        super(pimType, type, number, luid);
        // These checks run after the superclass constructor has already received both values; the
        // four extra arguments are stored without checks.
        Intrinsics.checkNotNullParameter(pimType, "pimType");
        Intrinsics.checkNotNullParameter(type, "type");
        this.version = version;
        this.hashVersion = hashVersion;
        this.photoChecksum = photoChecksum;
        this.account = account;
    }
}
