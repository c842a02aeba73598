/*
 * The three change kinds a Modification or its result can report.
 */
package com.pellera.android.app;

/**
 * ModificationType
 */
public enum ModificationType {
	deleted, updated, created
}
