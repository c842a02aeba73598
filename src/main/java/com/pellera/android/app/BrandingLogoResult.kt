/*
 * Holds either a loaded logo bitmap or the exception from loading it; both default to null.
 */
package com.pellera.android.app

import android.graphics.Bitmap

data class BrandingLogoResult(
  val success: Bitmap? = null,
  val error: Exception? = null)
