/*
 * Records one change to a contact, fixing the PIM type to contact, and turns itself into a
 * ContactModificationResult that carries the contact's version, hash, photo checksum and account.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class ContactModification extends Modification {
    private final Contact contact;

    public final Contact getContact() {
        return this.contact;
    }

    @Override
    public ContactModificationResult toResult() {
        // Every contact-derived value becomes null when contact is null; the contact's hash is
        // passed as the result's hashVersion.
        return new ContactModificationResult(getPimType(), getType(), getNumber(), getLuid(), contact != null ? contact.getVersion() : null, contact != null ? contact.getHash() : null, contact != null ? contact.getPhotoChecksum() : null, contact != null ? contact.getAccount() : null);
    }

    public ContactModification(Contact contact, ModificationType type, int number, String luid) {
        super(PimType.contact, type, number, luid);
        // The check runs only after the superclass constructor has received type, and a null
        // contact is allowed.
        Intrinsics.checkNotNullParameter(type, "type");
        this.contact = contact;
    }
}
