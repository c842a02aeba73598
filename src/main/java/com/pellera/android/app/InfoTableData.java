/*
 * Groups four CountInfo values, for contacts, SMS, phone calls and media; each may be null and can
 * be replaced through its setter.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class InfoTableData {
    private CountInfo contacts;
    private CountInfo media;
    private CountInfo phonecalls;
    private CountInfo sms;

    public final CountInfo getContacts() {
        return this.contacts;
    }

    public final CountInfo getMedia() {
        return this.media;
    }

    public final CountInfo getPhonecalls() {
        return this.phonecalls;
    }

    public final CountInfo getSms() {
        return this.sms;
    }

    public final void setContacts(CountInfo contacts) {
        this.contacts = contacts;
    }

    public final void setMedia(CountInfo media) {
        this.media = media;
    }

    public final void setPhonecalls(CountInfo phonecalls) {
        this.phonecalls = phonecalls;
    }

    public final void setSms(CountInfo sms) {
        this.sms = sms;
    }

    public InfoTableData() {
        // 15 is 0xF, four bits set, one per value, so all four start as null.
        this(null, null, null, null, 15, null);
    }

    /**
     * The parameter order is contacts, sms, phonecalls, media, which differs from the field order,
     * and it sets the mask bits below.
     */
    public InfoTableData(CountInfo contacts, CountInfo sms, CountInfo phonecalls, CountInfo media) {
        this.contacts = contacts;
        this.sms = sms;
        this.phonecalls = phonecalls;
        this.media = media;
    }

    // Each set bit in mask replaces the matching argument with its default (null).
    public InfoTableData(CountInfo contacts, CountInfo sms, CountInfo phonecalls, CountInfo media, int mask, DefaultConstructorMarker marker) {
        // Bits 1, 2, 4 and 8 map to contacts, sms, phonecalls and media; for example, mask 6 nulls
        // sms and phonecalls and keeps the other two.
        this((mask & 1) != 0 ? null : contacts, (mask & 2) != 0 ? null : sms, (mask & 4) != 0 ? null : phonecalls, (mask & 8) != 0 ? null : media);
    }
}
