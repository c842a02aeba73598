/*
 * Immutable holder that groups one anchor string with three lists of ModificationsVersions, one
 * each for contacts, contact hashes and contact photos. The constructor stores the list references
 * as given, with no copying and no null checks. Any later change the caller makes to those lists
 * therefore shows through the getters.
 */
package com.pellera.android.app;

import java.util.List;

public final class AllModificationsVersionsInfo {
    private final String anchor;
    private final List<ModificationsVersions> contactVersions;
    private final List<ModificationsVersions> contactHashVersions;
    private final List<ModificationsVersions> contactPhotoVersions;

    public AllModificationsVersionsInfo(String anchor, List<ModificationsVersions> contactVersions, List<ModificationsVersions> contactHashVersions, List<ModificationsVersions> contactPhotoVersions) {
        this.anchor = anchor;
        this.contactVersions = contactVersions;
        this.contactHashVersions = contactHashVersions;
        this.contactPhotoVersions = contactPhotoVersions;
    }

    public final String getAnchor() {
        return anchor;
    }

    public final List<ModificationsVersions> getContactHashVersions() {
        return contactHashVersions;
    }

    public final List<ModificationsVersions> getContactPhotoVersions() {
        return contactPhotoVersions;
    }

    public final List<ModificationsVersions> getContactVersions() {
        return contactVersions;
    }
}
