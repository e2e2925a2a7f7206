/*
 * Robolectric shadow standing in for Android's PDF renderer at API 35: PdfRenderer goes through the
 * hidden android.graphics.pdf.PdfProcessor, whose document is native pdfium and cannot run on the
 * JVM. The work is handed on to Apache PDFBox: the document is loaded from the descriptor's bytes,
 * pages are measured in points and rendered, scaled and moved by the given matrix, into the bitmap.
 */
package com.zaldedor.james.shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.FileInputStream
import kotlin.math.roundToInt

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
class ShadowPdfProcessor {
  private var document: PDDocument? = null

  private fun page(index: Int) = requireNotNull(document).getPage(index)

  private fun size(index: Int): Pair<Int, Int> {
    val box = page(index).cropBox
    val (width, height) = box.width.roundToInt() to box.height.roundToInt()
    return if (page(index).rotation % 180 == 0) width to height else height to width
  }

  /**
   * The LoadParams are ignored, so a password given there is not used.
   */
  @Implementation
  fun create(input: ParcelFileDescriptor, params: LoadParams?) {
    val channel = FileInputStream(input.fileDescriptor).channel.position(0)
    document = Loader.loadPDF(java.nio.channels.Channels.newInputStream(channel).readBytes())
  }

  @Implementation
  fun getNumPages() = requireNotNull(document).numberOfPages

  @Implementation
  fun getPageWidth(index: Int) = size(index).first

  @Implementation
  fun getPageHeight(index: Int) = size(index).second

  /**
   * RenderParams and forPrinting are ignored, so display and print modes render alike here.
   */
  @Implementation
  fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean) {
    val (width, height) = size(index)
    val values = FloatArray(9)
    (transform ?: Matrix().apply { setScale(bitmap.width / width.toFloat(), bitmap.height / height.toFloat()) }).getValues(values)
    // PDFBox clears the page to the background colour first: drawn on a transparent layer and
    // laid over the bitmap, the page keeps what the bitmap held, as pdfium does.
    val layer = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
    val graphics = layer.createGraphics().apply { background = java.awt.Color(0, true) }
    clip?.let { graphics.clipRect(it.left, it.top, it.width(), it.height()) }
    // Only the matrix's scale and translation are used, so skew and rotation terms are dropped,
    // whereas pdfium applies the whole affine matrix.
    graphics.translate(values[Matrix.MTRANS_X].toDouble(), values[Matrix.MTRANS_Y].toDouble())
    PDFRenderer(document).renderPageToGraphics(index, graphics, values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y])
    graphics.dispose()
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
    image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
    image.createGraphics().apply { drawImage(layer, 0, 0, null) }.dispose()
    image.getRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
    bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
  }

  @Implementation
  fun retainPage(index: Int) = Unit

  @Implementation
  fun releasePage(index: Int) = Unit

  @Implementation
  fun ensurePdfDestroyed() {
    document?.close()
    document = null
  }
}
