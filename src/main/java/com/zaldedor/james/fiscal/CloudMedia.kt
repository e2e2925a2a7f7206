/*
 * Loads document bytes from content or file URIs under size caps, and turns a PDF or image into
 * either a JPEG preview or barcode and OCR results returned as a map. process checks the request
 * and builds only the ML Kit client that the operation needs. It renders each PDF page, or decodes
 * the image, to a bitmap and passes it to the local inspect function. inspect fills the shared
 * locals (codes, text and preview fields) and recycles the bitmap. descriptor gives PdfRenderer a
 * file descriptor, and the clients are closed before the result map is built.
 */
package com.zaldedor.james.fiscal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

object CloudMedia {
    /**
     * Byte cap used by bytes for non-XML input and by process for every payload.
     */
    private const val MAX = 20 * 1024 * 1024

    /**
     * Reads the whole URI into memory and accepts only the content and file schemes. XML is capped
     * at 2 MiB and everything else at MAX. The cap is checked before each write, so a stream that
     * passes it throws IllegalArgumentException instead of being fully buffered.
     */
    fun bytes(context: Context, value: String, xml: Boolean): ByteArray {
        val uri = Uri.parse(value)
        require(uri.scheme == "content" || uri.scheme == "file")
        val limit = if (xml) 2 * 1024 * 1024 else MAX
        return context.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                require(out.size() + read <= limit) { "Arquivo acima do limite." }
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        }
    }

    /**
     * On Android 11 and later, data is copied and uri is ignored. Below that, data is ignored and
     * uri must be non-empty and reopenable, because memfd_create only exists from API 30.
     */
    private fun descriptor(context: Context, data: ByteArray, uri: String): ParcelFileDescriptor {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            require(uri.isNotEmpty()) {
                "A prévia de PDFs guardados na conta requer Android 11 ou superior."
            }
            val parsed = Uri.parse(uri)
            require(parsed.scheme == "content" || parsed.scheme == "file")
            return requireNotNull(context.contentResolver.openFileDescriptor(parsed, "r"))
        }

        // Copy the PDF bytes into an anonymous in-memory file so PdfRenderer gets a seekable descriptor.
        val fd = Os.memfd_create("james-pdf", 0)
        try {
            var off = 0
            while (off < data.size) {
                val written = Os.write(fd, data, off, data.size - off)
                check(written > 0)
                off += written
            }
            // The writes moved the shared file offset to the end, so it is rewound to let the
            // duplicate read from byte 0.
            Os.lseek(fd, 0, OsConstants.SEEK_SET)
            // dup returns a separate descriptor to the same memory file, so closing fd in finally
            // leaves the returned one usable. If a write fails, the close frees the memory file.
            return ParcelFileDescriptor.dup(fd)
        } finally {
            Os.close(fd)
        }
    }

    @Synchronized
    fun process(
        context: Context,
        data: ByteArray,
        kind: String,
        op: String,
        page: Int,
        uri: String,
    ): Map<String, Any> {
        require(
            data.isNotEmpty() &&
                data.size <= MAX &&
                kind in listOf("pdf", "image") &&
                op in listOf("preview", "codes", "ocr")
        )
        val scanner = if (op == "codes") {
            BarcodeScanning.getClient(
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_128)
                    .build()
            )
        } else null
        val recognizer = if (op == "ocr") {
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        } else null
        // Insertion-ordered set, so a barcode value found on several pages is kept once, in
        // first-seen order.
        val codes = linkedSetOf<String>()
        val text = StringBuilder()
        var truncated = false
        var base64 = ""
        var width = 0
        var height = 0
        var pageCount = 0
        // Target for the longer bitmap side: smaller for previews, larger for recognition.
        val target = if (op == "preview") 1_200 else 2_400

        // Takes ownership of bitmap and always recycles it. Preview mode overwrites base64, width
        // and height on each call, and a PDF preview renders only the requested page.
        fun inspect(bitmap: Bitmap) {
            try {
                if (op == "preview") {
                    val out = ByteArrayOutputStream()
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out))
                    base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    width = bitmap.width
                    height = bitmap.height
                } else {
                    val image = InputImage.fromBitmap(bitmap, 0)
                    scanner?.process(image)?.let { task ->
                        for (barcode in Tasks.await(task)) {
                            barcode.rawValue
                                ?.takeIf { it.length <= 4_096 }
                                ?.let(codes::add)
                        }
                    }
                    recognizer?.process(image)?.let { task ->
                        val segment = buildString {
                            if (text.isNotEmpty()) append("\n\n")
                            append(Tasks.await(task).text)
                        }
                        // Keeps the total at or below 24,000 characters, separator included. For
                        // example, with 23,990 stored and a 20-character segment, room is 10, so
                        // ten characters are appended and truncated becomes true.
                        val room = 24_000 - text.length
                        text.append(segment.take(room))
                        if (segment.length > room) truncated = true
                    }
                }
            } finally {
                bitmap.recycle()
            }
        }

        try {
            if (kind == "image") {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                // A bounds-only decode leaves outWidth and outHeight non-positive for undecodable
                // data, so such data is rejected before the full decode.
                require(bounds.outWidth > 0 && bounds.outHeight > 0)
                var sample = 1
                // Power-of-two subsampling: a 5000×3000 image with target 2,400 goes 5000, then
                // 2500 (still over), then 1250. That gives sample 4 and a decoded bitmap of about
                // 1250×750.
                while (max(bounds.outWidth, bounds.outHeight) / sample > target) sample *= 2
                val decoded = requireNotNull(
                    BitmapFactory.decodeByteArray(
                        data,
                        0,
                        data.size,
                        BitmapFactory.Options().apply { inSampleSize = sample },
                    )
                )
                // Missing or unreadable EXIF falls back to no rotation and, below, no mirror.
                val degrees = runCatching {
                    when (
                        ExifInterface(ByteArrayInputStream(data)).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL,
                        )
                    ) {
                        ExifInterface.ORIENTATION_ROTATE_90,
                        ExifInterface.ORIENTATION_TRANSPOSE -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180,
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270,
                        ExifInterface.ORIENTATION_TRANSVERSE -> 270f
                        else -> 0f
                    }
                }.getOrDefault(0f)
                val mirrored = runCatching {
                    ExifInterface(ByteArrayInputStream(data)).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL,
                    ) in listOf(
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
                        ExifInterface.ORIENTATION_TRANSPOSE,
                        ExifInterface.ORIENTATION_FLIP_VERTICAL,
                        ExifInterface.ORIENTATION_TRANSVERSE,
                    )
                }.getOrDefault(false)
                val matrix = Matrix().apply {
                    postRotate(degrees)
                    if (mirrored) postScale(-1f, 1f)
                }
                // With an identity matrix the decoded bitmap is used as is. Otherwise a
                // transformed copy is made, and the decoded bitmap is recycled even if the copy
                // throws.
                val bitmap = if (matrix.isIdentity) {
                    decoded
                } else {
                    try {
                        Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                    } finally {
                        decoded.recycle()
                    }
                }
                inspect(bitmap)
                pageCount = 1
            } else {
                descriptor(context, data, uri).use { fd ->
                    PdfRenderer(fd).use { pdf ->
                        pageCount = pdf.pageCount
                        require(pageCount > 0)
                        // A preview renders only the requested page, which must exist; codes and
                        // OCR read at most the first six pages.
                        val pages = if (op == "preview") {
                            require(page in 0 until pageCount)
                            page..page
                        } else {
                            0 until minOf(6, pageCount)
                        }
                        for (index in pages) {
                            pdf.openPage(index).use { pageObject ->
                                val factor = target.toFloat() /
                                    max(pageObject.width, pageObject.height)
                                // The longer page side is scaled to target. A 612×792 page with
                                // target 1,200 gets a factor of about 1.515 and a 927×1200 bitmap;
                                // max(1, …) keeps each side at least one pixel.
                                val bitmap = Bitmap.createBitmap(
                                    max(1, (pageObject.width * factor).roundToInt()),
                                    max(1, (pageObject.height * factor).roundToInt()),
                                    Bitmap.Config.ARGB_8888,
                                )
                                try {
                                    // Transparent pixels would come out black in the JPEG, so the
                                    // background is painted white first.
                                    bitmap.eraseColor(Color.WHITE)
                                    pageObject.render(
                                        bitmap,
                                        null,
                                        Matrix().apply { setScale(factor, factor) },
                                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                                    )
                                } catch (error: Exception) {
                                    // Until inspect takes the bitmap, this block owns it and must
                                    // recycle it on failure.
                                    bitmap.recycle()
                                    throw error
                                }
                                inspect(bitmap)
                            }
                        }
                    }
                }
            }
        } finally {
            scanner?.close()
            recognizer?.close()
        }

        // truncated is also set when codes or OCR meet a PDF of more than six pages. pagesRead is
        // 1 for previews and images, and otherwise min(6, pageCount).
        return mapOf(
            "codes" to codes.toList(),
            "text" to text.toString(),
            "truncated" to (truncated || (op != "preview" && pageCount > 6)),
            "pagesRead" to if (op == "preview") 1 else minOf(6, pageCount),
            "pageCount" to pageCount,
            "base64" to base64,
            "width" to width,
            "height" to height,
        )
    }
}
