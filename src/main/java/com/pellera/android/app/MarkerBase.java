/*
 * Declares an abstract class with no members, adding no state or behavior.
 */
package com.pellera.android.app;

public abstract class MarkerBase {
}
