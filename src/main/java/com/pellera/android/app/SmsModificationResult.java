/*
 * Modification result that also carries the message's created value.
 */
package com.pellera.android.app;

public final class SmsModificationResult extends ModificationResult {
    private final String created;

    public SmsModificationResult(PimType pimType, ModificationType type, int number, String luid, String created) {
        super(pimType, type, number, luid);
        this.created = created;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Drops created to give a plain ModificationResult with the same PIM type, type, number and
     * luid.
     */
    public ModificationResult toModificationResult() {
        return new ModificationResult(getPimType(), getType(), getNumber(), getLuid());
    }
}
