package com.zaldedor.james

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.zaldedor.james.example.Call
import com.zaldedor.james.example.DocsProvider
import com.zaldedor.james.example.Host
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** Drives the modules through the example host, on documents that each test makes. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  @get:Rule val folder = TemporaryFolder()
  lateinit var host: Host

  @Before
  fun startHost() {
    host = Host(folder.root) {}
  }

  fun doc(name: String, bytes: ByteArray): String {
    File(folder.root, name).writeBytes(bytes)
    return DocsProvider.document(name).toString()
  }

  fun call(function: String, vararg args: Any?) = function.split(".").let { host.call(it[0], it[1], *args) }

  /** Starts a call that opens a picker, and waits until the picker is open. */
  fun opening(module: String, function: String, vararg args: Any?) = host.call(module, function, *args, wait = false).also {
    host.idle(10_000) { shadowOf(host.activity).peekNextStartedActivityForResult() != null }
  }

  fun ok(call: Call): Any? = call.value.also { assertNull(call.toString(), call.code) }

  fun refused(call: Call): String? = call.message.also { assertNotNull(call.toString(), call.code) }

  companion object {
    const val QR = "https://nfce.fazenda.sp.gov.br/qrcode?p=35261212345678000190650010000123451000123456"
    const val KEY = "35261212345678000190550010000012341000012345"

    fun code(text: String, format: BarcodeFormat, width: Int, height: Int): BufferedImage {
      val matrix = MultiFormatWriter().encode(text, format, width, height)
      return BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB).apply {
        for (y in 0 until height) for (x in 0 until width) setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
      }
    }

    /** A white picture with a line of text at the top and a code below it. */
    fun picture(width: Int, height: Int, text: String = "", code: BufferedImage? = null) =
      BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
        createGraphics().run {
          color = Color.WHITE
          fillRect(0, 0, width, height)
          color = Color.BLACK
          font = Font("DejaVu Sans", Font.PLAIN, 48)
          drawString(text, 40, 80)
          code?.let { drawImage(it, 40, 140, null) }
          dispose()
        }
      }

    fun jpeg(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()

    /** An A4 PDF, one page a line of text and an optional code, or blank pages. */
    fun pdf(vararg pages: Pair<String, BufferedImage?>, blank: Int = 0): ByteArray = PDDocument().use { document ->
      for ((text, image) in pages) {
        val page = PDPage(PDRectangle.A4).also(document::addPage)
        PDPageContentStream(document, page).use {
          it.beginText()
          it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f)
          it.newLineAtOffset(60f, 760f)
          it.showText(text)
          it.endText()
          if (image != null) it.drawImage(LosslessFactory.createFromImage(document, image), 60f, 300f, 400f, 400f * image.height / image.width)
        }
      }
      repeat(blank) { document.addPage(PDPage()) }
      ByteArrayOutputStream().also(document::save).toByteArray()
    }
  }
}
