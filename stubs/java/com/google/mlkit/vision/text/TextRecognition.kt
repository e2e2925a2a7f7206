/*
 * Stand-in for ML Kit's text recognition: ML Kit is served, but its recognizer is an Android-only
 * native library that cannot load on the JVM. The work is handed on to Debian's tesseract-ocr with
 * the Portuguese data, run on the bitmap written as PNG, in a completed play-services Task.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

class Text(val text: String)

class TextRecognizer internal constructor() {
  /**
   * The Task is already complete on return, and Text carries only the whole string, without ML
   * Kit's blocks and lines.
   */
  fun process(image: InputImage): Task<Text> = try {
    val png = File.createTempFile("ocr-", ".png")
    try {
      png.outputStream().use { check(image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
      val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "por")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
      val output = process.inputStream.bufferedReader().readText()
      check(process.waitFor() == 0) { "tesseract failed." }
      Tasks.forResult(Text(output.trim()))
    } finally {
      png.delete()
    }
  } catch (error: Exception) {
    Tasks.forException(error)
  }

  fun close() = Unit
}

object TextRecognition {
  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
