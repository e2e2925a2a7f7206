/*
 * Stand-in for ML Kit's InputImage: ML Kit is served, but its scanning and recognition run in
 * Android-only native libraries that cannot load on the JVM. The image is handed on as its bitmap.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
  companion object {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
      // Rotations of 90, 180 or 270, which ML Kit accepts, throw here.
      require(rotationDegrees % 360 == 0) { "This stand-in reads upright bitmaps only." }
      return InputImage(bitmap)
    }
  }
}
