/*
 * Extends the labelled account record with an icon URI string that is set once at construction, is
 * never changed and is not null-checked.
 */
package com.pellera.android.app;

public final class LabelledAccountInfoWithIcon extends LabelledAccountInfoWithMeta {
    private final String iconUri;

    public LabelledAccountInfoWithIcon(String name, String type, int itemsCount, boolean authOK, String label, String iconUri) {
        super(name, type, itemsCount, authOK, label);
        this.iconUri = iconUri;
    }

    public final String getIconUri() {
        return this.iconUri;
    }
}
