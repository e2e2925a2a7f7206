package com.zaldedor.james.example

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.InsetsSource
import android.view.InsetsState
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.sharedobjects.SharedRef
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KType

/** Serves a folder as content:// documents, and as a document tree for localLookup. */
class DocsProvider : ContentProvider() {
  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
    MatrixCursor(projection ?: arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_DOCUMENT_ID, Document.COLUMN_SIZE)).apply {
      val files = if (uri.lastPathSegment == "children") folder.listFiles().orEmpty().sorted() else listOf(File(folder, uri.lastPathSegment!!))
      for (file in files.filter { it.isFile }) {
        addRow(columnNames.map { if (it == Document.COLUMN_SIZE) file.length() else file.name })
      }
    }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    const val AUTHORITY = "com.zaldedor.james.example.docs"
    lateinit var folder: File
    val tree: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
    fun document(name: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, name)
  }
}

/** A call of a module function, as the JavaScript makes it: settled once by its promise. */
class Call(private val label: String, private val out: ((String) -> Unit)?) : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) = settle { this.value = value }
  override fun reject(code: String, message: String?, cause: Throwable?) = settle { this.code = code; this.message = message }

  private fun settle(update: () -> Unit) {
    check(!settled) { "$label settled twice." }
    update()
    settled = true
    out?.invoke(toString())
  }

  override fun toString() = if (code != null) "$label rejected $code: $message" else "$label -> ${show(value)}"
}

/** Prints a value readably: long base64 as its size and first characters, bytes as their count. */
fun show(value: Any?): String = when (value) {
  is String -> when {
    value.length <= 80 -> "\"$value\""
    value.matches(Regex("[A-Za-z0-9+/]+=*")) -> "base64(${Base64.decode(value, Base64.NO_WRAP).size} bytes) ${value.take(24)}…"
    else -> "\"${value.take(60)}…\" (${value.length} chars)"
  }
  is ByteArray -> "bytes(${value.size})"
  is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
  is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
  else -> value.toString()
}

/**
 * The host's part under Robolectric: creates the modules that expo-module.config.json lists on a
 * real Activity, calls their functions by name, and plays the Android system around them.
 */
class Host(private val docs: File, private val print: (String) -> Unit = ::println) {
  val controller = Robolectric.buildActivity(Activity::class.java).setup()
  val activity: Activity = controller.get()
  val events = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())
  val played = AtomicLong()
  private val names = HashMap<Any, String>()
  @Volatile private var feed: InputStream = InputStream.nullInputStream()
  private var lastId: String? = null
  val appContext = AppContext(activity.applicationContext) { source, name, body ->
    events += name to body
    print("event ${names[source] ?: source.javaClass.simpleName}.$name ${show(body)}")
  }
  var view: View? = null
    private set

  init {
    DocsProvider.folder = docs.apply { mkdirs() }
    Robolectric.setupContentProvider(DocsProvider::class.java, DocsProvider.AUTHORITY)
    appContext.attach(activity)
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (index in 0 until modules.length()) {
      val module = Class.forName(modules.getString(index)).getConstructor().newInstance() as Module
      appContext.register(module)
      names[module] = appContext.modules.keys.last()
    }
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size.toLong()) }
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        // After the fed PCM ends, reads wait as a quiet microphone does.
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int =
          feed.read(data, offset, size).let { if (it > 0) it else { Thread.sleep(10); 0 } }
      }
    }
  }

  fun idle(timeoutMs: Long = 0, done: () -> Boolean = { true }): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return true
      if (System.currentTimeMillis() >= end) return false
      Thread.sleep(5)
    }
  }

  /** Calls module.function with arguments already converted; waits for it unless asked not to. */
  fun call(module: String, function: String, vararg args: Any?, wait: Boolean = true): Call {
    val call = Call("$module.$function", if (wait) null else print)
    appContext.call(module, function, args.toList(), call)
    idle(if (wait) 120_000 else 0) { call.settled }
    return call
  }

  /** The file of the served folder that `@name` (or `name`) names. */
  private fun file(token: String) = File(docs, token.removePrefix("@"))

  private fun argument(token: String, type: KType): Any? {
    val doc = if (token.startsWith("@")) file(token) else null
    return when {
      token == "\$id" -> lastId
      token.startsWith("base64@") -> Base64.encodeToString(file(token.removePrefix("base64")).readBytes(), Base64.NO_WRAP)
      token.startsWith("\"") -> token.substring(1, token.length - 1).replace("\\n", "\n")
      doc != null && type.classifier == ByteArray::class -> doc.readBytes()
      doc != null && type.classifier == SharedRef::class -> SharedRef(BitmapFactory.decodeFile(doc.path))
      doc != null -> DocsProvider.document(doc.name).toString()
      type.classifier == Int::class -> token.toInt()
      type.classifier == Boolean::class -> token.toBooleanStrict()
      token == "null" -> null
      else -> token
    }
  }

  /** Runs one line of a calls file (see README): a call, or an action of the Android system. */
  fun run(line: String) {
    val tokens = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|\\S+").findAll(line.substringBefore(" #").trim()).map { it.value }.toMutableList()
    if (tokens.isEmpty() || tokens[0].startsWith("#")) return
    print("> ${line.trim()}")
    val head = tokens.removeAt(0)
    val word = tokens.firstOrNull()
    when (head) {
      "pick", "cancel" -> {
        val started = awaitStarted()
        val data = word?.let { if (it == "@.") DocsProvider.tree else DocsProvider.document(it.removePrefix("@")) }
        print("picker ${started.intent.action} answered ${data ?: "cancelled"}")
        appContext.onActivityResult(activity, started.requestCode, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data?.let { Intent().setData(it) })
      }
      "chooser" -> shadowOf(activity.application).nextStartedActivity.let { chooser ->
        val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        print("chooser \"${chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": ${target?.action} ${target?.data} ${target?.type} grant read ${(target?.flags ?: 0) and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0}")
      }
      "view" -> {
        val definition = requireNotNull(appContext.modules.getValue(word!!).definedView)
        view?.let { definition.destroy(it); (it.parent as ViewGroup?)?.removeView(it) }
        val created = definition.create(activity, appContext)
        view = created
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(created, ViewGroup.LayoutParams(-1, -1))
        if (tokens.size >= 3) definition.setProp(created, tokens[1], argument(tokens[2], definition.props.getValue(tokens[1]).first))
        val image = (created as? ViewGroup)?.getChildAt(0) as? ImageView
        if (image != null) {
          idle(5_000) { image.drawable != null }
          print("view shows ${(image.drawable as? BitmapDrawable)?.bitmap?.let { "an image of ${it.width}x${it.height}" } ?: "nothing"}")
        } else idle()
      }
      "keyboard" -> keyboard(word!!.toInt())
      "microphone" -> microphone(file(word!!).inputStream())
      "cat" -> print(file(word!!).readText())
      "speaker" -> { idle(300); print("speaker played ${played.get()} bytes") }
      "speech" -> speech(tokens)
      "permission" -> shadowOf(activity.application).let {
        if (word == "grant") it.grantPermissions(Manifest.permission.RECORD_AUDIO) else it.denyPermissions(Manifest.permission.RECORD_AUDIO)
      }
      "background" -> { controller.pause().stop(); idle() }
      "foreground" -> { controller.start().resume(); idle() }
      "wait" -> idle(word!!.toLong()) { false }
      else -> {
        val (module, function) = head.split(".", limit = 2)
        val wait = tokens.lastOrNull() != "&"
        if (!wait) tokens.removeAt(tokens.size - 1)
        val types = requireNotNull(appContext.modules[module]?.definedFunctions?.get(function)) { "No function $head." }.types
        val args = tokens.mapIndexed { index, token -> argument(token, types[index]) }
        val call = call(module, function, *args.toTypedArray(), wait = wait)
        if (wait) print(if (call.settled) call.toString() else "$head still pending")
        ((call.value as? Map<*, *>)?.get("id") as? String)?.let { lastId = it }
      }
    }
  }

  fun awaitStarted() = shadowOf(activity).let { shadow ->
    var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    // A chooser started with startActivity is queued here too, with request code -1; it is skipped.
    check(idle(10_000) { shadow.nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.also { started = it } != null }) { "No picker was started." }
    started!!
  }

  /** Shows the on-screen keyboard over the bottom `bottom` pixels of the window, or hides it (0). */
  fun keyboard(bottom: Int) {
    val decor = activity.window.decorView
    val insets = decor.viewRootImpl.insetsController
    val state = InsetsState(insets.state, true)
    state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
      .setVisible(bottom > 0)
      .setFrame(Rect(0, decor.height - bottom, decor.width, decor.height))
    insets.onStateChanged(state)
    idle()
  }

  /** Feeds the microphone the given 16-bit PCM next. */
  fun microphone(pcm: InputStream) { feed = pcm }

  /** `speech available true|false`, `speech "phrase"` or `speech error CODE` for a pending dictation. */
  fun speech(tokens: List<String>) {
    when (tokens[0]) {
      "available" -> ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(tokens[1].toBooleanStrict())
      else -> {
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (tokens[0] == "error") recognizer.triggerOnError(tokens[1].toInt())
        else recognizer.triggerOnResults(Bundle().apply {
          putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(tokens[0].removeSurrounding("\"")))
        })
      }
    }
    idle()
  }
}
