/* Stand-in for ML Kit's Barcode (see BarcodeScanning.kt): a found code's raw value and its format ids. */
package com.google.mlkit.vision.barcode.common

/**
 * Only the raw value is kept, whereas ML Kit's Barcode also gives the format and bounds.
 */
class Barcode(val rawValue: String?) {
  companion object {
    const val FORMAT_CODE_128 = 1
    const val FORMAT_QR_CODE = 256
  }
}
