/*
 * Exposes an Expo native module named JamesFiscal that passes cloud, media and receipt calls to
 * helper objects and keeps one user-picked document tree folder for looking up invoice XML by a
 * 44-digit key. Picking a folder is split in two: selectFolder stores the promise and opens the
 * system tree picker, and OnActivityResult resolves it later. A session epoch counter lets
 * resetSession void a picker that is still open.
 */
package com.zaldedor.james.fiscal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.FileNotFoundException

class FiscalModule : Module() {
  @Volatile private var folderUri: Uri? = null
  private var folderPromise: Promise? = null
  @Volatile private var sessionEpoch = 0
  /**
   * Holds the sessionEpoch value from when the picker opened, so the result can tell whether a
   * reset happened meanwhile.
   */
  private var folderEpoch = -1

  private val context get() = requireNotNull(appContext.reactContext)

  private fun forgetFolder() {
    folderUri = null
  }

  override fun definition() = ModuleDefinition {
    Name("JamesFiscal")

    AsyncFunction("readCloudBytes") { uri: String, xml: Boolean ->
      CloudMedia.bytes(context, uri, xml)
    }

    AsyncFunction(
      "cloudMedia",
    ) { data: ByteArray, kind: String, op: String, page: Int, uri: String ->
      CloudMedia.process(context, data, kind, op, page, uri)
    }

    AsyncFunction("readMedia") { rawUri: String, mime: String ->
      InvoiceMedia.read(context, rawUri, mime)
    }

    AsyncFunction("readReceipt") { rawUri: String, mime: String ->
      InvoiceMedia.recognize(context, rawUri, mime)
    }

    AsyncFunction("retainReceipt") { id: String ->
      ReceiptFiles.retain(context, id)
      true
    }

    AsyncFunction("openReceipt") { id: String, mime: String ->
      ReceiptFiles.open(context, id, mime)
      true
    }

    AsyncFunction("previewReceipt") { id: String, kind: String, page: Int ->
      ReceiptFiles.preview(context, id, kind, page)
    }

    AsyncFunction("resetSession") {
      // After this bump, a picker opened earlier finds folderEpoch behind sessionEpoch and
      // resolves false instead of storing its folder.
      sessionEpoch += 1
      forgetFolder()
      true
    }

    AsyncFunction("hasFolder") { folderUri != null }

    AsyncFunction("disconnectFolder") {
      forgetFolder()
      true
    }

    AsyncFunction("eraseLocalData") {
      forgetFolder()
      InvoiceMedia.erase(context)
      true
    }

    // Resolved from OnActivityResult once the document tree picker returns.
    AsyncFunction("selectFolder") { promise: Promise ->
      if (folderPromise != null) throw IllegalStateException("Seletor já aberto.")
      // Only one picker may be open at a time, enforced by the folderPromise check just above.
      folderEpoch = sessionEpoch
      folderPromise = promise
      try {
        val picker = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        appContext.throwingActivity.startActivityForResult(picker, REQUEST_CODE)
      } catch (e: Exception) {
        // Clearing the promise when the launch fails lets a later selectFolder call try again.
        folderPromise = null
        throw e
      }
    }

    OnActivityResult { _, (requestCode, resultCode, data) ->
      if (requestCode != REQUEST_CODE) return@OnActivityResult
      val pending = folderPromise
      // The promise is cleared before any check, so every exit path permits a new picker.
      folderPromise = null
      val uri = data?.data
      // A cancelled picker, a missing URI, or a reset since launch resolves false and keeps the
      // previous folder.
      if (folderEpoch != sessionEpoch || resultCode != Activity.RESULT_OK || uri == null) {
        pending?.resolve(false)
        return@OnActivityResult
      }
      folderUri = uri
      pending?.resolve(true)
    }

    AsyncFunction("localLookup") { key: String ->
      require(key.matches(Regex("[0-9]{44}")))
      var xml: String? = null
      folderUri?.let { tree ->
        try {
          xml = findInvoiceFile(context.contentResolver, tree, key)
        } catch (_: SecurityException) {
          // Losing access clears the stored folder, so hasFolder then reports false, while
          // FileNotFoundException only yields not_found.
          forgetFolder()
        } catch (_: FileNotFoundException) {
        }
      }
      if (xml == null) mapOf("status" to "not_found") else mapOf("status" to "folder_xml", "document" to xml)
    }
  }

  companion object {
    /**
     * OnActivityResult matches this code to ignore results meant for other requests.
     */
    private const val REQUEST_CODE = 5817
  }
}
