/*
 * Holds one mutable flag, read with getGoogle; it has no default constructor.
 */
package com.pellera.android.app;

/**
 * OAuthValue
 */
public final class OAuthValue {
	private boolean google;

	public OAuthValue(boolean b) {
		this.google = b;
	}

	public boolean getGoogle() {
		return google;
	}

	public void setGoogle(boolean b) {
		this.google = b;
	}

}
