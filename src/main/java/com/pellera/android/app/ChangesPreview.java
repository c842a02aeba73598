/*
 * Subclass of SyncRawSummary that adds two mutable int counters, totalCount and totalChanges, both
 * 0 until set.
 */
package com.pellera.android.app;

public final class ChangesPreview extends SyncRawSummary {
    private int totalCount;
    private int totalChanges;

    public ChangesPreview() {
        super();
    }

    public final int getTotalCount() {
        return totalCount;
    }

    public final int getTotalChanges() {
        return totalChanges;
    }

    /**
     * Neither setter checks that totalChanges stays at or below totalCount, or that either value
     * is non-negative.
     */
    public final void setTotalCount(int i) {
        totalCount = i;
    }

    public final void setTotalChanges(int i) {
        totalChanges = i;
    }
}
