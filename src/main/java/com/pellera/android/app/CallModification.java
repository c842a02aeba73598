package com.pellera.android.app;

import N2.l_2;

public final class CallModification extends Modification {
    private final Call call;

    /**
     * PimType is fixed to phonecall. call is stored without being passed to l_2.e.
     */
    public CallModification(Call call, ModificationType type, int id, String name) {
        super(PimType.phonecall, type, id, name);
        l_2.e(type, "type");
        this.call = call;
    }

    public final Call getCall() {
        return call;
    }
}
