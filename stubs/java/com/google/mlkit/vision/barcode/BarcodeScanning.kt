/*
 * Stand-in for ML Kit's barcode scanning: ML Kit is served, but its scanner is an Android-only
 * native library that cannot load on the JVM. The work is handed on to ZXing: every QR code and
 * Code 128 in the bitmap, of the formats asked for, in a completed play-services Task.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeScannerOptions private constructor(val formats: List<BarcodeFormat>) {
  class Builder {
    private var formats = emptyList<BarcodeFormat>()

    fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
      formats = (listOf(format) + moreFormats.toList()).map {
        // Only QR and Code 128 map to ZXing formats here, and any other ML Kit format id throws,
        // whereas ML Kit's builder accepts all of its formats.
        when (it) {
          Barcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
          Barcode.FORMAT_CODE_128 -> BarcodeFormat.CODE_128
          else -> throw IllegalArgumentException("Format $it is not read by this stand-in.")
        }
      }
    }

    fun build() = BarcodeScannerOptions(formats)
  }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
  /**
   * The returned Task is already complete when this returns, unlike ML Kit's, which finishes
   * asynchronously.
   */
  fun process(image: InputImage): Task<List<Barcode>> = try {
    val bitmap = image.bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
    val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to options.formats, DecodeHintType.TRY_HARDER to true)
    val found = try {
      GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(source, hints)
    } catch (_: NotFoundException) {
      emptyArray()
    }
    Tasks.forResult(found.map { Barcode(it.text) })
  } catch (error: Exception) {
    Tasks.forException(error)
  }

  fun close() = Unit
}

object BarcodeScanning {
  @JvmStatic
  fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
