/*
 * Bundles a plan with a list of media files. The no-argument constructor leaves both null.
 */
package com.pellera.android.app;

import java.util.List;

/**
 * MediaServerInfo
 */
public final class MediaServerInfo {
	private MediaPlan mediaPlan;
	/**
	 * The list is stored and returned by reference, not copied, so changes made through either
	 * side show in the other.
	 */
	private List<MediaFile> mediaList;

	public MediaServerInfo() {this(null, null);}

	public MediaServerInfo(MediaPlan mediaPlan, List<MediaFile> mediaList) {
		this.mediaPlan = mediaPlan;
		this.mediaList = mediaList;
	}

	public List<MediaFile> getMediaList() {
		return mediaList;
	}

	public MediaPlan getMediaPlan() {
		return mediaPlan;
	}

	public void setMediaList(List<MediaFile> list) {
		this.mediaList = list;
	}

	public void setMediaPlan(MediaPlan mediaPlan) {
		this.mediaPlan = mediaPlan;
	}
}
