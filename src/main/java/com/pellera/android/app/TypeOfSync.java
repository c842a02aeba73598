/*
 * Lists three sync kinds: security, manual and auto.
 */
package com.pellera.android.app;

public enum TypeOfSync {
    security,
    manual,
    auto
}
