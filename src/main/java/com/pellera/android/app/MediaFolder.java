/*
 * Mutable bean for one media folder's id, name, path and item count. All four fields are set
 * together through the full constructor or one at a time through setters.
 */
package com.pellera.android.app;

/**
 * MediaFolder
 */
public final class MediaFolder {
	private String name;
	private String id;
	private String path;
	private int count;

	/**
	 * Leaves id, name and path null and count zero, so readers must handle null strings until the
	 * setters run.
	 */
	public MediaFolder() {this(null, null, null, 0);}
	public MediaFolder(String id, String name, String path, int count) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void setCount(int i) {
		this.count = i;
	}

	public void setId(String s) {
		this.id = s;
	}

	public void setName(String s) {
		this.name = s;
	}

	public void setPath(String s) {
		this.path = s;
	}

}
