/*
 * Mutable input for a usage graph made of four MediaInfoItem values for active, deleted, version
 * and chunks data.
 */
package com.pellera.android.app;

public final class UsageGraphInput {
    private MediaInfoItem active;
    private MediaInfoItem deleted;
    private MediaInfoItem version;
    private MediaInfoItem chunks;

    /**
     * Arguments go in the order active, deleted, version, chunks; swapping two of them still
     * compiles because all share one type.
     */
    public UsageGraphInput(
            MediaInfoItem active,
            MediaInfoItem deleted,
            MediaInfoItem version,
            MediaInfoItem chunks) {
        this.active = active;
        this.deleted = deleted;
        this.version = version;
        this.chunks = chunks;
    }

    public UsageGraphInput() {
        // All four start null, so code that reads this must handle any missing entry.
        this(null, null, null, null);
    }

    public MediaInfoItem getActive() {
        return active;
    }

    /**
     * Getters and setters run alphabetically rather than in constructor order, so match them by
     * name.
     */
    public MediaInfoItem getChunks() {
        return chunks;
    }

    public MediaInfoItem getDeleted() {
        return deleted;
    }

    public MediaInfoItem getVersion() {
        return version;
    }

    public void setActive(MediaInfoItem active) {
        this.active = active;
    }

    public void setChunks(MediaInfoItem chunks) {
        this.chunks = chunks;
    }

    public void setDeleted(MediaInfoItem deleted) {
        this.deleted = deleted;
    }

    public void setVersion(MediaInfoItem version) {
        this.version = version;
    }
}
