/*
 * A tree of storage statistics. Each node holds eight count-and-bytes items and up to six child
 * nodes of the same type. Children are plain references, so a node reached through getMedia or
 * getDocument carries its own items and may carry further children. Nothing here computes, sums or
 * checks the items against one another; they stay as the constructor or setters left them. Code
 * that walks the tree must stop at null children, which is what the no-argument constructor puts
 * in every slot.
 */
package com.pellera.android.app;

/**
 * MediaInfo
 */
public final class MediaInfo {
	private MediaInfoItem history;
	private MediaInfoItem chunks;
	private MediaInfoItem quota;
	private MediaInfoItem total;
	private MediaInfoItem normal;
	private MediaInfoItem deleted;
	private MediaInfoItem normalHistory;
	private MediaInfoItem deletedHistory;
	/**
	 * These six fields make the type recursive. Each child is a full MediaInfo with its own items
	 * and children, so depth is limited only by what the caller builds.
	 */
	private MediaInfo all;
	private MediaInfo media;
	private MediaInfo mediaImage;
	private MediaInfo mediaVideo;
	private MediaInfo mediaOther;
	private MediaInfo document;

	/**
	 * Every one of the fourteen slots starts null. Getters on a fresh instance therefore return
	 * null and must be checked before calling getCount or getBytes.
	 */
	public MediaInfo() {this(null, null, null, null, null, null, null, null, null, null, null, null, null, null);}

	/**
	 * The first eight parameters share one type and the last six share another. Passing them in
	 * the wrong order still compiles but silently swaps categories, so the order must match the
	 * field list.
	 */
	public MediaInfo(MediaInfoItem history, MediaInfoItem chunks, MediaInfoItem quota, MediaInfoItem total,
					 MediaInfoItem normal, MediaInfoItem deleted, MediaInfoItem normalHistory,
					 MediaInfoItem deletedHistory,
					 MediaInfo all, MediaInfo media, MediaInfo mediaImage, MediaInfo mediaVideo, MediaInfo mediaOther,
					 MediaInfo document) {
		this.history = history;
		this.chunks = chunks;
		this.quota = quota;
		this.total = total;
		this.normal = normal;
		this.deleted = deleted;
		this.normalHistory = normalHistory;
		this.deletedHistory = deletedHistory;
		this.all = all;
		this.media = media;
		this.mediaImage = mediaImage;
		this.mediaVideo = mediaVideo;
		this.mediaOther = mediaOther;
		this.document = document;
	}

	/**
	 * Getters return the stored objects themselves. Calling setCount or setBytes on a returned
	 * item changes this node's statistics as well.
	 */
	public MediaInfoItem getHistory() {
		return history;
	}

	public MediaInfoItem getChunks() {
		return chunks;
	}

	public MediaInfoItem getQuota() {
		return quota;
	}

	public MediaInfoItem getTotal() {
		return total;
	}

	public MediaInfoItem getNormal() {
		return normal;
	}

	public MediaInfoItem getDeleted() {
		return deleted;
	}

	public MediaInfoItem getNormalHistory() {
		return normalHistory;
	}

	public MediaInfoItem getDeletedHistory() {
		return deletedHistory;
	}

	public MediaInfo getAll() {
		return all;
	}

	public MediaInfo getMedia() {
		return media;
	}

	public MediaInfo getMediaImage() {
		return mediaImage;
	}

	public MediaInfo getMediaVideo() {
		return mediaVideo;
	}

	public MediaInfo getMediaOther() {
		return mediaOther;
	}

	public MediaInfo getDocument() {
		return document;
	}

	public void setHistory(MediaInfoItem item) {
		this.history = item;
	}

	public void setChunks(MediaInfoItem item) {
		this.chunks = item;
	}

	public void setQuota(MediaInfoItem item) {
		this.quota = item;
	}

	public void setTotal(MediaInfoItem item) {
		this.total = item;
	}

	public void setNormal(MediaInfoItem item) {
		this.normal = item;
	}

	public void setDeleted(MediaInfoItem item) {
		this.deleted = item;
	}

	public void setNormalHistory(MediaInfoItem item) {
		this.normalHistory = item;
	}

	public void setDeletedHistory(MediaInfoItem item) {
		this.deletedHistory = item;
	}

	public void setAll(MediaInfo item) {
		this.all = item;
	}

	public void setMedia(MediaInfo item) {
		this.media = item;
	}

	public void setMediaImage(MediaInfo item) {
		this.mediaImage = item;
	}

	public void setMediaVideo(MediaInfo item) {
		this.mediaVideo = item;
	}

	public void setMediaOther(MediaInfo item) {
		this.mediaOther = item;
	}

	public void setDocument(MediaInfo item) {
		this.document = item;
	}


}
