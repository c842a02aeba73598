/*
 * Checked exception that carries only an optional cause.
 */
package com.pellera.android.app;

/**
 * NoAccountToSyncException
 */
public final class NoAccountToSyncException extends Exception {
	/**
	 * A null cause leaves both the cause and the message null.
	 */
	public NoAccountToSyncException() {this(null);}

	public NoAccountToSyncException(Throwable e) {
		super(e);
	}
}
