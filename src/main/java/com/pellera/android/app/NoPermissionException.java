/*
 * Checked exception carrying only a message.
 */
package com.pellera.android.app;

/**
 * NoPermissionException
 */
public final class NoPermissionException extends Exception {
	public NoPermissionException(String s) {
		super(s);
	}
}
