/*
 * Pairs an int item count with a long byte total. Byte sizes beyond the int range fit, while the
 * count stays limited to int; the default is zero and zero.
 */
package com.pellera.android.app;

/**
 * MediaInfoItem
 */
public final class MediaInfoItem {
	private int count;
	private long bytes;

	public MediaInfoItem() {this(0, 0);}
	public MediaInfoItem(int count, long bytes) {
		this.count = count;
		this.bytes = bytes;
	}

	public long getBytes() {
		return bytes;
	}

	public int getCount() {
		return count;
	}

	public void setBytes(long l) {
		this.bytes = l;
	}

	public void setCount(int i) {
		this.count = i;
	}
}
