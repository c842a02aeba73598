/*
 * Exposes the app version name, version code, release-candidate flag and a key-value metadata map
 * to JavaScript in a WebView. Only the methods marked @JavascriptInterface can be called from
 * script, and each returns a value fixed when the object is constructed.
 */
package com.pellera.android.toolkit;

import android.webkit.JavascriptInterface;

import java.util.Map;

public final class JavaScriptInterface
{
	final String versionName;
	final int versionCode;
	final boolean isRC;
	final Map<String, String> metadata;

	public JavaScriptInterface(String versionName, int versionCode, boolean isRC, Map<String, String> metadata) {
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.isRC = isRC;
		this.metadata = metadata;
	}

	@JavascriptInterface
	public String getMeta(String key) {
		return this.metadata.get(key);
	}

	@JavascriptInterface
	public int getVersionCode() {
		return this.versionCode;
	}

	@JavascriptInterface
	public String getVersionName() {
		return this.versionName;
	}

	 @JavascriptInterface
	 public Boolean isRC() {
		return Boolean.valueOf(this.isRC);
	 }
}
