/*
 * Immutable version record of one photo: id, modification time, display name and entity tag.
 */
package com.pellera.android.app;

/**
 * PhotoVersionItem
 */
public final class PhotoVersionItem {
	private final String id;
	/**
	 * Kept as a string; nothing here parses or compares it as a time.
	 */
	private final String modified;
	private final String displayName;
	private final String eTag;

	public PhotoVersionItem(String id, String modified, String displayName, String eTag) {
		this.id = id;
		this.modified = modified;
		this.displayName = displayName;
		this.eTag = eTag;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getETag() {
		return eTag;
	}

	public String getId() {
		return id;
	}

	public String getModified() {
		return modified;
	}

}
