package com.zaldedor.james

import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

class FiscalTest : HostTest() {
  private val receipt by lazy { jpeg(picture(1_000, 800, "TOTAL R$ 36,39", code(QR, BarcodeFormat.QR_CODE, 500, 500))) }
  private val invoice by lazy {
    pdf("NOTA FISCAL" to code(QR, BarcodeFormat.QR_CODE, 300, 300), "PAGINA DOIS" to code(KEY, BarcodeFormat.CODE_128, 900, 160))
  }

  private fun media(data: ByteArray, kind: String, op: String, page: Int = 0) =
    call("JamesFiscal.cloudMedia", data, kind, op, page, "")

  @Test
  fun readCloudBytesReadsContentAndFileUrisWithinTheCap() {
    val xml = ByteArray(2 * 1024 * 1024 + 1) { 'a'.code.toByte() }
    val uri = doc("grande.xml", xml)
    assertArrayEquals(xml, ok(call("JamesFiscal.readCloudBytes", uri, false)) as ByteArray)
    assertEquals("Arquivo acima do limite.", refused(call("JamesFiscal.readCloudBytes", uri, true)))
    val file = Uri.fromFile(File(folder.root, "grande.xml")).toString()
    assertEquals(xml.size, (ok(call("JamesFiscal.readCloudBytes", file, false)) as ByteArray).size)
    refused(call("JamesFiscal.readCloudBytes", "http://exemplo.br/nota.xml", true))
  }

  @Test
  fun cloudMediaPreviewsRotatedImagesAndReadsCodesAndText() {
    val photo = File(folder.root, "foto.jpg").apply { writeBytes(jpeg(picture(1_600, 800))) }
    ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
    val preview = ok(media(photo.readBytes(), "image", "preview")) as Map<*, *>
    assertEquals(listOf(400, 800), listOf(preview["width"], preview["height"]))
    assertEquals(listOf(QR), (ok(media(receipt, "image", "codes")) as Map<*, *>)["codes"])
    assertTrue((ok(media(receipt, "image", "ocr")) as Map<*, *>)["text"].toString().contains("36,39"))
  }

  @Test
  fun cloudMediaRendersPdfPagesAndReadsTheirCodesAndText() {
    val preview = ok(media(invoice, "pdf", "preview", 1)) as Map<*, *>
    assertEquals(listOf(848, 1_200, 2), listOf(preview["width"], preview["height"], preview["pageCount"]))
    assertEquals(listOf(QR, KEY), (ok(media(invoice, "pdf", "codes")) as Map<*, *>)["codes"])
    val text = (ok(media(invoice, "pdf", "ocr")) as Map<*, *>)["text"].toString()
    assertTrue(text, text.contains("NOTA FISCAL") && text.contains("PAGINA DOIS"))
    refused(media(invoice, "pdf", "preview", 5))
    val long = ok(media(pdf(blank = 7), "pdf", "preview", 6)) as Map<*, *>
    assertEquals(listOf(1, false, 7), listOf(long["pagesRead"], long["truncated"], long["pageCount"]))
  }

  @Test
  fun readMediaReturnsXmlStagesPdfsAndRefusesOtherMimes() {
    val xml = doc("nota.xml", "<NFe/>".toByteArray())
    assertEquals(mapOf("kind" to "xml", "document" to "<NFe/>"), ok(call("JamesFiscal.readMedia", xml, "text/xml")))
    assertEquals("Tipo de arquivo não suportado.", refused(call("JamesFiscal.readMedia", xml, "text/plain")))
    val read = ok(call("JamesFiscal.readMedia", doc("nota.pdf", invoice), "application/pdf")) as Map<*, *>
    assertEquals(listOf("pdf", 2, 1_200), listOf(read["kind"], read["pageCount"], read["height"]))
    val page = ok(call("JamesFiscal.previewReceipt", read["id"], "pdf", 1)) as Map<*, *>
    assertEquals(listOf(848, 1_200), listOf(page["width"], page["height"]))
  }

  @Test
  fun receiptsAreStagedOnceThenRetainedOpenedPreviewedAndErased() {
    val uri = doc("recibo.jpg", receipt)
    val id = (ok(call("JamesFiscal.readMedia", uri, "image/jpeg")) as Map<*, *>)["id"] as String
    assertEquals(MessageDigest.getInstance("SHA-256").digest(receipt).joinToString("") { "%02x".format(it) }, id)
    val recognized = ok(call("JamesFiscal.readReceipt", uri, "image/jpeg")) as Map<*, *>
    assertEquals(listOf(id, listOf(QR)), listOf(recognized["id"], recognized["codes"]))
    assertTrue(recognized["text"].toString().contains("36,39"))
    val context = host.activity.applicationContext
    assertEquals(listOf(id), File(context.cacheDir, "james-receipts").list()!!.toList())
    assertEquals(listOf("james-receipts"), context.cacheDir.list()!!.toList())

    ok(call("JamesFiscal.retainReceipt", id))
    assertTrue(File(context.filesDir, "james-receipts/$id").isFile)
    ok(call("JamesFiscal.openReceipt", id, "image/jpeg"))
    val target = shadowOf(host.activity.application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf("content", "com.zaldedor.james.app.james.receipts", "image/jpeg"), listOf(target.data!!.scheme, target.data!!.authority, target.type))
    val preview = ok(call("JamesFiscal.previewReceipt", id, "image", 0)) as Map<*, *>
    assertEquals(listOf(1_000, 800), listOf(preview["width"], preview["height"]))

    ok(call("JamesFiscal.eraseLocalData"))
    assertEquals("O original está indisponível.", refused(call("JamesFiscal.previewReceipt", id, "image", 0)))
    assertEquals("Selecione novamente o mesmo documento para recuperar o original.", refused(call("JamesFiscal.retainReceipt", id)))
  }

  @Test
  fun folderPickerResolvesOnItsResultUnlessTheSessionWasReset() {
    val pick = opening("JamesFiscal", "selectFolder")
    assertEquals("Seletor já aberto.", refused(call("JamesFiscal.selectFolder")))
    host.run("pick @.")
    assertEquals(listOf(true, true), listOf(ok(pick), ok(call("JamesFiscal.hasFolder"))))
    ok(call("JamesFiscal.disconnectFolder"))
    assertEquals(false, ok(call("JamesFiscal.hasFolder")))
    val stale = opening("JamesFiscal", "selectFolder")
    ok(call("JamesFiscal.resetSession"))
    host.run("pick @.")
    assertEquals(listOf(false, false), listOf(ok(stale), ok(call("JamesFiscal.hasFolder"))))
    val cancelled = opening("JamesFiscal", "selectFolder")
    host.run("cancel")
    assertEquals(false, ok(cancelled))
  }

  @Test
  fun localLookupPrefersTheFileNamedWithTheKeyAndSkipsOtherKeys() {
    val other = KEY.replaceRange(40, 44, "9999")
    doc("a-$other.xml", "<infNFe Id=\"NFe$KEY\"/>".toByteArray())
    doc("b-sem-chave.xml", "<infNFe Id = 'NFe$KEY'/>".toByteArray())
    doc("z-$KEY.xml", "<infNFe Id=\"NFe$KEY\">nomeado</infNFe>".toByteArray())
    opening("JamesFiscal", "selectFolder")
    host.run("pick @.")
    val lookup = { ok(call("JamesFiscal.localLookup", KEY)) as Map<*, *> }
    assertEquals("<infNFe Id=\"NFe$KEY\">nomeado</infNFe>", lookup()["document"])
    File(folder.root, "z-$KEY.xml").delete()
    assertEquals("<infNFe Id = 'NFe$KEY'/>", lookup()["document"])
    File(folder.root, "b-sem-chave.xml").delete()
    assertEquals(mapOf("status" to "not_found"), lookup())
    refused(call("JamesFiscal.localLookup", KEY.drop(1)))
  }
}
