/*
 * Keeps private copies of receipt documents, each named by the SHA-256 hex of its bytes, first in
 * a cache folder capped at 100 MiB and, once retained, in the app's files folder. stage moves a
 * picked file into the cache and returns its key, and retain later copies that cached entry into
 * permanent storage. open and preview look for the permanent copy first and fall back to the
 * cache. preview returns a PDF page or image as base64 JPEG with its size, and erase clears both
 * folders. Every public method is synchronized on the object, so staging, eviction and copying
 * never interleave.
 */
package com.zaldedor.james.fiscal

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.os.ParcelFileDescriptor
import android.util.Base64

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

import kotlin.math.roundToInt

object ReceiptFiles {
    private const val DIR = "james-receipts"
    private fun folder(root: File) = File(root, DIR)
    private fun file(root: File, key: String): File {
        // Only 64 lowercase hex characters, the form sha256 returns, are accepted, so a key cannot
        // hold path separators and every file stays inside the folder.
        require(Regex("[a-f0-9]{64}").matches(key))
        return File(folder(root), key)
    }
    private fun sha256(source: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 32 KiB chunks so large documents are never held in memory whole.
        source.inputStream().buffered().use { input -> val buffer = ByteArray(32768); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        // Each of the 32 digest bytes becomes two hex digits, giving the 64-character key file()
        // expects.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
    @Synchronized fun stage(context: Context, source: File): String {
        val key = sha256(source)
        // When the copy already exists, the source is left untouched and the same key is returned;
        // touching the cached copy makes it the newest for eviction.
        if (file(context.filesDir, key).isFile) return key
        val cache = file(context.cacheDir, key)
        if (cache.isFile) { cache.setLastModified(System.currentTimeMillis()); return key }
        val dir = folder(context.cacheDir).apply { check(isDirectory || mkdirs()) }
        // Counts the cache plus the incoming file: with 90 MiB cached and a 20 MiB source, total
        // is 110 MiB, so the oldest entries go until it reaches 100 MiB. A failed delete is not
        // subtracted. A source above 100 MiB empties the cache and is still moved in.
        var total = dir.listFiles()?.sumOf { it.length() }?.plus(source.length()) ?: source.length()
        // Evict the oldest cached copies until the cache fits within 100 MiB.
        for (old in dir.listFiles()?.sortedBy { it.lastModified() } ?: emptyList()) {
            if (total <= 100L * 1024 * 1024) break
            val size = old.length(); if (old.delete()) total -= size
        }
        // A rename, not a copy, so the caller's source file is gone once this succeeds.
        check(source.renameTo(cache)) { "Não foi possível preparar a cópia privada." }
        return key
    }
    @Synchronized fun retain(context: Context, key: String) {
        val original = file(context.filesDir, key)
        if (original.isFile) return
        val source = file(context.cacheDir, key)
        // Rehashing catches a cached copy that was evicted or altered since staging.
        check(source.isFile && sha256(source) == key) { "Selecione novamente o mesmo documento para recuperar o original." }
        val dir = folder(context.filesDir).apply { check(isDirectory || mkdirs()) }
        // Writes to a temporary file in the target folder, syncs it, then renames it, so the
        // original is never seen half written; the final delete is a no-op after a successful
        // rename.
        val temporary = File.createTempFile("save-", ".tmp", dir)
        try {
            source.inputStream().use { input -> temporary.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
            check(temporary.renameTo(original)) { "Não foi possível guardar o original." }
            source.delete()
        } finally { temporary.delete() }
    }
    @Synchronized fun open(context: Context, key: String, mime: String) {
        require(mime == "application/pdf" || mime.matches(Regex("image/(?:[a-z0-9.+-]+|\\*)")))
        val source = file(context.filesDir, key).takeIf { it.isFile } ?: file(context.cacheDir, key)
        check(source.isFile) { "A cópia do documento está indisponível." }
        // getUriForFile throws unless a FileProvider with this authority exposes the chosen
        // folder.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".james.receipts", source)
        val open = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent.createChooser(open, "Abrir original").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    @Synchronized fun preview(context: Context, key: String, kind: String, pageNumber: Int): Map<String, Any> {
        val source = file(context.filesDir, key).takeIf { it.isFile } ?: file(context.cacheDir, key)
        check(source.isFile) { "O original está indisponível." }
        val bitmap = if (kind == "pdf") ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor -> PdfRenderer(descriptor).use { renderer ->
            require(pageNumber in 0 until renderer.pageCount); renderer.openPage(pageNumber).use { page ->
                val scale = 1200f / maxOf(page.width, page.height)
                // Scales the longer side to 1200 px: a 612x792 page gets scale 1.515 and a
                // 927x1200 bitmap.
                Bitmap.createBitmap(maxOf(1, (page.width * scale).roundToInt()), maxOf(1, (page.height * scale).roundToInt()), Bitmap.Config.ARGB_8888).also {
                    // Pages render transparent, so the bitmap is filled white first; on failure it
                    // is recycled before rethrowing.
                    try { it.eraseColor(Color.WHITE); page.render(it, null, Matrix().apply { setScale(scale, scale) }, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) } catch (error: Exception) { it.recycle(); throw error }
                } } } }
        else {
            require(kind == "image" && pageNumber == 0)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.path, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0)
            // Doubles the sample size until the longer side fits 1400 px: 4000x3000 needs scale 4,
            // decoding about 1000x750.
            var scale = 1; while (maxOf(bounds.outWidth, bounds.outHeight) / scale > 1400) scale *= 2
            val decoded = requireNotNull(BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = scale }))
            val orientation = runCatching { ExifInterface(source.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val degrees = when (orientation) { ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90f; ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f; ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270f; else -> 0f }
            // Transpose and transverse are a rotation plus a horizontal mirror; flips add the
            // mirror.
            val matrix = Matrix().apply { postRotate(degrees); if (orientation in listOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL, ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE)) postScale(-1f, 1f) }
            // The decoded bitmap is recycled only when a transformed copy replaces it.
            if (matrix.isIdentity) decoded else try { Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true) } finally { decoded.recycle() }
        }
        return try {
            // The bitmap is recycled in finally whether compression succeeds or fails.
            val bytes = ByteArrayOutputStream().also { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)) }.toByteArray()
            mapOf("base64" to Base64.encodeToString(bytes, Base64.NO_WRAP), "width" to bitmap.width, "height" to bitmap.height)
        } finally { bitmap.recycle() }
    }
    /**
     * Stops at the first entry that is not a file or cannot be deleted; each folder is removed
     * only after its files are gone.
     */
    @Synchronized fun erase(context: Context) { listOf(context.cacheDir, context.filesDir).forEach { root -> folder(root).listFiles()?.forEach { require(it.isFile && it.delete()) }; folder(root).let { check(!it.exists() || it.delete()) } } }
}
