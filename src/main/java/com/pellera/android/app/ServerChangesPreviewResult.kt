/*
 * Carries an optional ChangesInfo result and an optional exception, both null by default.
 */
package com.pellera.android.app

data class ServerChangesPreviewResult(val success: ChangesInfo? = null, val error: Exception? = null)
