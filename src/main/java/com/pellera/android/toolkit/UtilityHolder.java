/*
 * Declares an abstract class whose only member, noop, does nothing.
 */
package com.pellera.android.toolkit;

public abstract class UtilityHolder {
    public static void noop() {
    }
}
