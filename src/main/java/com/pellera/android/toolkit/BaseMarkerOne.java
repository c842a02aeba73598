/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pellera.android.toolkit;

public abstract class BaseMarkerOne {
}
