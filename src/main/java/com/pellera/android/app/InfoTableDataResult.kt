/*
 * Pairs an optional InfoTableData result with an optional exception, both defaulting to null.
 */
package com.pellera.android.app

data class InfoTableDataResult (
    val success: InfoTableData? = null,
    val error: java.lang.Exception? = null
)
