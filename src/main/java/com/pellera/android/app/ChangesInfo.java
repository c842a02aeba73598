/*
 * Mutable grouping of three ChangesPreview values for phone calls, SMS and contacts, any of which
 * may be null. The no-argument constructor leaves all three null.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ChangesInfo {
    private ChangesPreview phonecalls;
    private ChangesPreview sms;
    private ChangesPreview contacts;

    public ChangesInfo() {
        this(null, null, null);
    }
    /**
     * The argument order is phonecalls, contacts, sms, which is not the field order. Callers
     * passing arguments by position must follow the constructor's order.
     */
    public ChangesInfo(ChangesPreview phonecalls, ChangesPreview contacts, ChangesPreview sms) {
        this.phonecalls = phonecalls;
        this.contacts = contacts;
        this.sms = sms;
    }

    // Applies the defaults for the arguments flagged in defaultsMask.
    public ChangesInfo(ChangesPreview phonecalls, ChangesPreview contacts, ChangesPreview sms, int defaultsMask, DefaultConstructorMarker marker) {
        // Bits 1, 2 and 4 null out phonecalls, contacts and sms respectively, following the
        // constructor's argument order. For example, mask 5 keeps only contacts.
        this((defaultsMask & 1) != 0 ? null : phonecalls, (defaultsMask & 2) != 0 ? null : contacts, (defaultsMask & 4) != 0 ? null : sms);
    }

    public final ChangesPreview getContacts() {
        return contacts;
    }

    public final ChangesPreview getPhonecalls() {
        return phonecalls;
    }

    public final ChangesPreview getSms() {
        return sms;
    }

    public final void setContacts(ChangesPreview changesPreview) {
        contacts = changesPreview;
    }

    public final void setPhonecalls(ChangesPreview changesPreview) {
        phonecalls = changesPreview;
    }

    public final void setSms(ChangesPreview changesPreview) {
        sms = changesPreview;
    }
}
