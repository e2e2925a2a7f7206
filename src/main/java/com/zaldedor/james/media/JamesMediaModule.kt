package com.zaldedor.james.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.sharedobjects.SharedRef
import expo.modules.kotlin.views.decorators.UseCSSProps
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Writer
import kotlin.math.roundToInt

/*
 * Módulo de mídia do James: mostra imagens privadas em base64, lê arquivos
 * escolhidos pelo usuário, extrai texto de PDFs, exporta CSV pelo seletor do
 * sistema e recodifica imagens como JPEG em base64.
 */
class JamesMediaModule : Module() {
  // Uma exportação por vez: o CSV e a promessa aguardam o resultado do
  // seletor, que chega pela atividade, não pela chamada.
  private var pendingExport: Pair<String, Promise>? = null

  override fun definition() = ModuleDefinition {
    Name("JamesMedia")

    View(JamesPrivateImage::class) {
      UseCSSProps()

      Prop("encoded") { view: JamesPrivateImage, encoded: String? ->
        view.show(encoded)
      }

      OnViewDestroys { view: JamesPrivateImage ->
        view.clearImage()
      }
    }

    OnActivityResult { sender, result ->
      val (requestCode, resultCode, data) = result
      // Results with other request codes belong to other callers and are left untouched.
      if (requestCode != SAVE_CSV_REQUEST) return@OnActivityResult
      val (csv, promise) = pendingExport ?: return@OnActivityResult
      // Cleared before resolving or rejecting, so every result, even a failed write, frees the
      // slot for the next export.
      pendingExport = null
      if (resultCode != Activity.RESULT_OK) {
        // Cancelar é resposta, não erro: a tela saberá que nada foi salvo
        // sem tratar o cancelamento como falha do aparelho.
        promise.resolve(false)
        return@OnActivityResult
      }
      try {
        val uri = requireNotNull(data?.data)
        // Mode "wt" truncates the target, so a shorter CSV written over an existing file leaves no
        // trailing old bytes.
        requireNotNull(sender.contentResolver.openOutputStream(uri, "wt")).use {
          it.write(csv.toByteArray(Charsets.UTF_8))
        }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("CSV_WRITE", "Falha ao gravar o CSV no destino.", e)
      }
    }

    /*
     * Lê o conteúdo escolhido pelo usuário como base64, sem passar de
     * `maxBytes`.
     */
    AsyncFunction("readSelection") { uriString: String, maxBytes: Int ->
      require(maxBytes in 1..(8 * 1024 * 1024))
      val uri = Uri.parse(uriString)
      require(uri.scheme == "content")
      val resolver = requireNotNull(appContext.reactContext).contentResolver
      val bytes =
        requireNotNull(resolver.openInputStream(uri)).use { input ->
          val buffer = ByteArrayOutputStream()
          val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // The check runs before the write, so the limit is inclusive and nothing past it is
            // buffered. With maxBytes 10, a file of exactly 10 bytes passes, but 8 buffered plus a
            // 4-byte read (12) fails at once.
            require(buffer.size() + read <= maxBytes) { "Arquivo acima do limite." }
            buffer.write(chunk, 0, read)
          }
          buffer.toByteArray()
        }
      // Uma seleção vazia é rejeitada.
      require(bytes.isNotEmpty())
      // NO_WRAP yields one line with no inserted newlines.
      Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /*
     * Extrai o texto de um PDF local, com tetos de bytes, páginas e
     * caracteres extraídos.
     */
    AsyncFunction("bankPdfText") { uriString: String ->
      val context = requireNotNull(appContext.reactContext)
      val uri = Uri.parse(uriString)
      require(uri.scheme == "content")
      // This must run before load so PDFBox can find its bundled resources.
      PDFBoxResourceLoader.init(context.applicationContext)

      val bytes =
        requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
          val buffer = ByteArrayOutputStream()
          val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            require(buffer.size() + read <= MAX_PDF_BYTES) { "PDF acima de 16 MiB." }
            buffer.write(chunk, 0, read)
          }
          buffer.toByteArray()
        }

      PDDocument.load(
        ByteArrayInputStream(bytes),
        MemoryUsageSetting.setupMainMemoryOnly(64L * 1024L * 1024L),
      ).use { document ->
        require(document.numberOfPages in 1..MAX_PDF_PAGES) { "O limite é de 200 páginas." }
        require(document.currentAccessPermission.canExtractContent()) {
          "O PDF restringe a extração de texto."
        }
        val stripper =
          PDFTextStripper().apply {
            setSortByPosition(true)
            // A form feed ends each page so the caller can split the text back into pages.
            setPageEnd("\u000C")
          }
        // Acumula o texto extraído e recusa passar do teto de caracteres.
        val buffer =
          object : Writer() {
            val text = StringBuilder()

            override fun write(chars: CharArray, off: Int, len: Int) {
              // Throwing here aborts writeText partway, and the error rejects the call instead of
              // returning truncated text.
              require(text.length + len <= MAX_PDF_TEXT_CHARS) { "Texto acima do limite." }
              text.append(chars, off, len)
            }

            override fun flush() {}

            override fun close() {}
          }
        stripper.writeText(document, buffer)
        buffer.text.toString()
      }
    }

    /*
     * Abre o seletor do sistema para salvar o CSV; a gravação acontece quando
     * o resultado chega em `OnActivityResult`.
     */
    AsyncFunction("saveStatementCsv") { csv: String, promise: Promise ->
      check(pendingExport == null) { "Já existe uma exportação aberta." }
      // This counts UTF-16 chars, so the UTF-8 bytes written can exceed this number.
      require(csv.length <= MAX_CSV_CHARS)
      val request =
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "text/csv"
          putExtra(Intent.EXTRA_TITLE, "James-financas.csv")
        }
      // O conteúdo aguarda o retorno do seletor. Se o seletor não abrir, a
      // exportação pendente é descartada.
      pendingExport = csv to promise
      try {
        appContext.throwingActivity.startActivityForResult(request, SAVE_CSV_REQUEST)
      } catch (e: Exception) {
        // The slot is cleared before rethrowing so a failed launch does not block later exports.
        pendingExport = null
        throw e
      }
    }

    /*
     * Reduz a imagem para o maior lado em `IMAGE_MAX_EDGE`, recodifica como
     * JPEG com qualidade `IMAGE_QUALITY` e devolve o base64.
     */
    AsyncFunction("jpeg") { shared: SharedRef<Bitmap> ->
      val source = shared.ref
      // Images are only ever reduced. For example, 4000x3000 gives 1600/4000 = 0.4, which makes
      // 1600x1200, while an 800x600 image keeps a scale of 1.0.
      val scale =
        minOf(
          1.0,
          IMAGE_MAX_EDGE.toDouble() / maxOf(source.width, source.height),
        )
      val scaled =
        Bitmap.createScaledBitmap(
          source,
          maxOf(1, (source.width * scale).roundToInt()),
          maxOf(1, (source.height * scale).roundToInt()),
          true,
        )
      try {
        val bytes =
          ByteArrayOutputStream().use { stream ->
            check(
              scaled.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, stream)
            )
            require(stream.size() in 1..MAX_IMAGE_BYTES)
            stream.toByteArray()
          }
        Base64.encodeToString(bytes, Base64.NO_WRAP)
      } finally {
        // Only a bitmap created here is recycled; when scaled is the caller's bitmap, it stays
        // usable.
        if (scaled !== source) scaled.recycle()
      }
    }
  }

  private companion object {
    // Maior lado e qualidade do JPEG gerado por `jpeg`.
    const val IMAGE_MAX_EDGE = 1600
    const val IMAGE_QUALITY = 82

    // Request code do seletor de exportação do CSV.
    const val SAVE_CSV_REQUEST = 32518

    // Teto de caracteres do CSV exportado.
    const val MAX_CSV_CHARS = 8 * 1024 * 1024

    // Teto do JPEG gerado.
    const val MAX_IMAGE_BYTES = 4 * 1024 * 1024

    // Teto do PDF lido.
    const val MAX_PDF_BYTES = 16 * 1024 * 1024

    // Tetos de páginas e de caracteres extraídos de um PDF.
    const val MAX_PDF_PAGES = 200
    const val MAX_PDF_TEXT_CHARS = 3_000_000
  }
}
