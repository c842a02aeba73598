/*
 * Empty final class with no members, and it cannot be subclassed.
 */
package com.pellera.android.app;

public final class ClassesKt {
}
