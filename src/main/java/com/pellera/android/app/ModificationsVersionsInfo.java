/*
 * Pairs an anchor string with a string-to-string version map, both fixed at construction.
 */
package com.pellera.android.app;

import java.util.Map;

/**
 * ModificationsVersionsInfo
 */
public final class ModificationsVersionsInfo {
	private final String anchor;
	private final Map<String, String> version;

	public ModificationsVersionsInfo(String anchor, Map<String, String> version) {
		this.anchor = anchor;
		this.version = version;
	}

	public String getAnchor() {
		return anchor;
	}

	public Map<String, String> getVersion() {
		return version;
	}

}
