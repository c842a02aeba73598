/*
 * Three notification channel identifiers, listed as enum constants.
 */
package com.pellera.android.app;

/**
 * NotificationChannelId
 */
public enum NotificationChannelId {
	Sync, Push, Local
}
