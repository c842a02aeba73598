/*
 * Pairs an anchor string with a map from string keys to mapping items; neither is null-checked.
 * The map reference is stored as given, so later changes made through the caller's map show
 * through getVersion.
 */
package com.pellera.android.app;

import java.util.Map;

public final class MediaFilesMapping {
    private final String anchor;
    private final Map<String, MediaFileMappingItem> version;

    public MediaFilesMapping(String anchor, Map<String, MediaFileMappingItem> version) {
        this.anchor = anchor;
        this.version = version;
    }

    public final String getAnchor() {
        return this.anchor;
    }

    public final Map<String, MediaFileMappingItem> getVersion() {
        return this.version;
    }
}
