/*
 * Adds a mutable label to the account record and an ordering by item count, largest first.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public class LabelledAccountInfoWithMeta extends AccountInfoWithMeta {
    private String label;

    public LabelledAccountInfoWithMeta(String name, String type, int itemsCount, boolean authOK, String label) {
        super(name, type, itemsCount, authOK);
        this.label = label;
    }

    /**
     * The result is the other count minus this count, so larger counts sort first: this 5 and
     * other 8 give 3, which places this after other.
     */
    public final int compareTo(LabelledAccountInfoWithMeta other) {
        Intrinsics.checkNotNullParameter(other, "other");
        return other.getItemsCount() - getItemsCount();
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String label) {
        // The constructor stores label without a null check, while this setter rejects null, so
        // only construction can leave the label null.
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this.label = label;
    }
}
