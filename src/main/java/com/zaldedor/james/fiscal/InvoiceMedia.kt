package com.zaldedor.james.fiscal

import android.content.Context
import java.io.File

/**
 * Reads a chosen invoice or receipt. XML comes back as text; a PDF or image is staged as a private
 * copy in ReceiptFiles, keyed by its SHA-256, and previewed or recognised with CloudMedia.
 */
object InvoiceMedia {
    private fun kind(mime: String) = when {
        mime == "application/pdf" -> "pdf"
        mime.startsWith("image/") -> "image"
        mime == "text/xml" || mime == "application/xml" -> "xml"
        else -> throw IllegalArgumentException("Tipo de arquivo não suportado.")
    }

    // The bytes go to a temporary file that stage moves into the private folder; when the same
    // content is already kept, stage leaves it, and finally removes it.
    private fun stage(context: Context, data: ByteArray): String {
        val temporary = File.createTempFile("stage-", ".tmp", context.cacheDir)
        try {
            temporary.writeBytes(data)
            return ReceiptFiles.stage(context, temporary)
        } finally {
            temporary.delete()
        }
    }

    fun read(context: Context, rawUri: String, mime: String): Map<String, Any> {
        val kind = kind(mime)
        if (kind == "xml") {
            return mapOf("kind" to "xml", "document" to CloudMedia.bytes(context, rawUri, true).toString(Charsets.UTF_8))
        }
        val data = CloudMedia.bytes(context, rawUri, false)
        val id = stage(context, data)
        val preview = CloudMedia.process(context, data, kind, "preview", 0, rawUri)
        return mapOf("kind" to kind, "id" to id) + preview.filterKeys { it in listOf("base64", "width", "height", "pageCount") }
    }

    fun recognize(context: Context, rawUri: String, mime: String): Map<String, Any> {
        val kind = kind(mime)
        require(kind != "xml") { "Tipo de arquivo não suportado." }
        val data = CloudMedia.bytes(context, rawUri, false)
        val id = stage(context, data)
        val codes = CloudMedia.process(context, data, kind, "codes", 0, rawUri)
        val ocr = CloudMedia.process(context, data, kind, "ocr", 0, rawUri)
        return mapOf("id" to id, "codes" to codes.getValue("codes")) +
            ocr.filterKeys { it in listOf("text", "truncated", "pagesRead", "pageCount") }
    }

    fun erase(context: Context) = ReceiptFiles.erase(context)
}
