/*
 * Extends AccountInfo with an item count and an upload-support flag, both fixed at construction.
 * Refreshing never changes this object; instead AccountsTools builds a new AccountInfoWithMeta
 * from this instance and its own supportsUploading value.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.pellera.android.toolkit.AccountsTools;

public class AccountInfoWithMeta extends AccountInfo {
    private final int itemsCount;
    private final boolean supportsUploading;

    public AccountInfoWithMeta(String uid, String name, int itemsCount, boolean supportsUploading) {
        super(uid, name);
        this.itemsCount = itemsCount;
        this.supportsUploading = supportsUploading;
    }

    public final int getItemsCount() {
        return itemsCount;
    }

    public final boolean getSupportsUploading() {
        return supportsUploading;
    }

    /**
     * Rejects a null context before the lookup. Callers must use the returned instance, because
     * this one keeps its old count.
     */
    public final AccountInfoWithMeta refreshItemsCount(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return AccountsTools.INSTANCE.getAccountInfoWithMeta(context, this, supportsUploading);
    }
}
