/*
 * Carries an optional MediaServerInfo and an optional exception, both null by default.
 */
package com.pellera.android.app

data class ServerMediaInfoResult(val success: MediaServerInfo? = null,
                                 val error: Exception? = null)
