/*
 * Hands its message and cause unchanged to ApiException's constructor.
 */
package com.pellera.android.app;

/**
 * PlatformException
 */
public final class PlatformException extends ApiException{
	public PlatformException(String s, Throwable e) {
		super(s, e);
	}
}
