/*
 * Carries an optional string reply and an optional exception, both null by default.
 */
package com.pellera.android.app

data class ServerJsonResult(val success: String? = null, val error: Exception? = null)
