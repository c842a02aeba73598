/*
 * Immutable description of one sync adapter: account type, content authority, owning package and
 * whether it supports uploading. All four are set once in the constructor and never change.
 */
package com.pellera.android.app;

public final class SyncAdapterInfo {
    private final String accountType;
    private final String contentAuthority;
    private final String packageName;
    /**
     * Read through getSupportsUploading rather than an is-prefixed getter.
     */
    private final boolean supportsUploading;

    public SyncAdapterInfo(String accountType,
                           String contentAuthority,
                           String packageName,
                           boolean supportsUploading) {
        this.accountType = accountType;
        this.contentAuthority = contentAuthority;
        this.packageName = packageName;
        this.supportsUploading = supportsUploading;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getContentAuthority() {
        return contentAuthority;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean getSupportsUploading() {
        return supportsUploading;
    }
}
