/*
 * Searches the immediate children of a document-tree folder for an XML file with an Id attribute
 * equal to "NFe" plus key, and returns its full text or null.
 */
package com.zaldedor.james.fiscal

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream

fun findInvoiceFile(resolver: ContentResolver, folder: Uri, key: String): String? {
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(
        folder,
        DocumentsContract.getTreeDocumentId(folder),
    )
    data class Candidate(val name: String, val uri: Uri)
    val matching = mutableListOf<Candidate>()

    resolver.query(
        children,
        arrayOf(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_SIZE,
        ),
        null,
        null,
        null,
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val name = cursor.getString(0) ?: continue
            // Only .xml names whose reported size is at most 2 MiB are kept.
            if (!name.endsWith(".xml", ignoreCase = true) || cursor.getLong(2) > 2 * 1_024 * 1_024) continue
            val hinted = Regex("[0-9]{44}").find(name)?.value
            if (hinted != null && hinted != key) continue
            val entry = Candidate(
                name,
                DocumentsContract.buildDocumentUriUsingTree(folder, cursor.getString(1)),
            )
            // A name containing key jumps to the front so it is opened first. Names without a
            // 44-digit run fill the list only up to 100, and names with a different run were
            // skipped.
            if (hinted == key) matching.add(0, entry)
            else if (matching.size < 100) matching.add(entry)
        }
    }

    val identifier = Regex("""\bId\s*=\s*["']NFe${Regex.escape(key)}["']""")
    for (candidate in matching) {
        // At least 32 KiB (up to one more 8 KiB chunk) is read before the Id check. Files without
        // a match stop there, and matching files that grow past 2 MiB give null.
        val text = resolver.openInputStream(candidate.uri)?.buffered()?.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1_024)
            while (out.size() < 32 * 1_024) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
            }
            val header = out.toString("UTF-8")
            if (!identifier.containsMatchIn(header)) return@use null
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (out.size() + read > 2 * 1_024 * 1_024) return@use null
                out.write(buffer, 0, read)
            }
            out.toString("UTF-8")
        }
        // The first matching candidate is returned, and the rest are never opened.
        if (text != null) return text
    }
    return null
}
