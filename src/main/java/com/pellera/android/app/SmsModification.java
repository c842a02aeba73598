/*
 * Pairs an Sms with modification details and always tags it with the sms PIM type.
 */
package com.pellera.android.app;

public final class SmsModification extends Modification {
    private final Sms sms;

    public SmsModification(Sms sms, ModificationType type, int number, String luid) {
        super(PimType.sms, type, number, luid);
        this.sms = sms;
    }

    public Sms getSms() {
        return sms;
    }

    @Override
    public SmsModificationResult toResult() {
        // Only the message's created value passes into the result; a null sms gives a null
        // created.
        return new SmsModificationResult(getPimType(), getType(), getNumber(), getLuid(), sms != null ? sms.getCreated() : null);
    }

}
