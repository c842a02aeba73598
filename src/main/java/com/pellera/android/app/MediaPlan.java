/*
 * Lists the available plan products alongside the current plan and a separate current id.
 */
package com.pellera.android.app;

/**
 * MediaPlan
 */
public final class MediaPlan {
	/**
	 * The array is stored and returned by reference, so writing into the array a caller gets back
	 * changes this plan's list.
	 */
	private MediaPlanProduct[] mediaPlan;
	private MediaPlanProduct currentPlan;
	/**
	 * Kept apart from currentPlan. Nothing here checks that it matches currentPlan.getId() or any
	 * entry in the array.
	 */
	private int currentId;

	public MediaPlan() {this(null, null, 0);}

	public MediaPlan(MediaPlanProduct[] mediaPlan, MediaPlanProduct currentPlan, int currentId) {
		this.mediaPlan = mediaPlan;
		this.currentPlan = currentPlan;
		this.currentId = currentId;
	}

	public MediaPlanProduct[] getMediaPlan() {
		return mediaPlan;
	}

	public MediaPlanProduct getCurrentPlan() {
		return currentPlan;
	}

	public int getCurrentId() {
		return currentId;
	}

	public void setMediaPlan(MediaPlanProduct[] items) {
		this.mediaPlan = items;
	}

	public void setCurrentPlan(MediaPlanProduct item) {
		this.currentPlan = item;
	}

	public void setCurrentId(int i) {
		this.currentId = i;
	}
}
