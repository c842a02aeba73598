/*
 * Mutable bean for a media group: id, name, item count and two flags. The no-argument constructor
 * gives null strings, a zero count and both flags false.
 */
package com.pellera.android.app;

/**
 * MediaGroup
 */
public final class MediaGroup {

	private String id;
	private String name;
	private int count;
	private boolean activeDevice;
	/**
	 * Read and written through getDefault and setDefault rather than accessors named after the
	 * field.
	 */
	private boolean defaultGroup;

	public MediaGroup() {this(null, null, 0, false, false);}

	/**
	 * Parameter order is id, name, count, then activeDevice before defaultGroup. Both flags are
	 * booleans, so swapping them still compiles but stores each value in the other's slot.
	 */
	public MediaGroup(String id, String name, int count, boolean activeDevice, boolean defaultGroup) {
		this.id = id;
		this.name = name;
		this.count = count;
		this.activeDevice = activeDevice;
		this.defaultGroup = defaultGroup;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	public int getCount() {
		return count;
	}

	public boolean getDefault() {
		return defaultGroup;
	}

	public boolean getActiveDevice() {
		return activeDevice;
	}

	public void setId(String s) {
		this.id = s;
	}

	public void setName(String s) {
		this.name = s;
	}

	public void setCount(int i) {
		this.count = i;
	}

	public void setDefault(boolean b) {
		this.defaultGroup = b;
	}

	public void setActiveDevice(boolean b) {
		this.activeDevice = b;
	}
}
