/*
 * Mutable counts of created, deleted and updated items for one side of a sync.
 */
package com.pellera.android.app;

public class SyncRawSummary {
    private int created;
    private int deleted;
    private int updated;

    public SyncRawSummary( 
			int created,
			int deleted,
			int updated) {
        this.created = created;
        this.deleted = deleted;
        this.updated = updated;
    }	

	public SyncRawSummary() {
        // Starts all three counts at zero so callers can set each one afterwards.
        this(0, 0, 0);
    }

    public int getCreated() {
        return created;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getUpdated() {
        return updated;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setUpdated(int updated) {
        this.updated = updated;
    }
}
