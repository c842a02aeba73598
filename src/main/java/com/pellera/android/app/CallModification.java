package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class CallModification extends Modification {
    private final Call call;

    /**
     * PimType is fixed to phonecall. call is stored without being passed to Intrinsics.checkNotNullParameter.
     */
    public CallModification(Call call, ModificationType type, int id, String name) {
        super(PimType.phonecall, type, id, name);
        Intrinsics.checkNotNullParameter(type, "type");
        this.call = call;
    }

    public final Call getCall() {
        return call;
    }
}
