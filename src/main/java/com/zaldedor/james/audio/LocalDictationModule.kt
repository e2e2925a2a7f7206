package com.zaldedor.james.audio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LocalDictationModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  private var pending: Promise? = null
  private var recognizer: SpeechRecognizer? = null
  /**
   * A single Runnable instance lets finish cancel it with removeCallbacks.
   */
  private val timeout = Runnable { finish(error = "O tempo do ditado terminou.") }
  @Volatile private var foreground = true

  override fun definition() = ModuleDefinition {
    Name("JamesLocalDictation")
    AsyncFunction("available") {
      val activity = appContext.currentActivity ?: return@AsyncFunction false
      // On-device availability can only be queried on API 31 (S) and later. The version check
      // short-circuits before that call.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("listen") { promise: Promise ->
      val activity = appContext.currentActivity
      if (pending != null) promise.reject("busy", "Já há um ditado em andamento.", null)
      else if (activity == null || !foreground || activity.isFinishing ||
              activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        promise.reject("unavailable", "Abra o James e permita o uso do microfone.", null)
      } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)) {
        promise.reject("unavailable", "O ditado no aparelho está indisponível.", null)
      } else {
        // Pending is set before the recognizer is created, so the catch's finish still rejects
        // this promise if creation or startup throws.
        pending = promise
        try {
          val active = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity).also { recognizer = it }
          active.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
              // Ignore callbacks from a recognizer that has already been replaced or released.
              if (recognizer !== active) return
              // Only the first hypothesis is used. A blank result after trimming counts as no
              // speech.
              val transcript = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
              if (transcript.isNullOrEmpty()) finish(error = "Nenhuma fala reconhecida.") else finish(text = transcript)
            }
            override fun onError(error: Int) {
              if (recognizer !== active) return
              val message = when (error) {
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                    "O modelo de ditado em português está indisponível neste aparelho."
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Nenhuma fala reconhecida."
                else -> "O Android interrompeu o ditado."
              }
              finish(error = message)
            }
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(results: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
          })
          val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
              .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
              .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
              .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
              .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
          // The timer is armed before startListening, so a start that never reports back still
          // rejects after 30 seconds.
          main.postDelayed(timeout, 30_000)
          active.startListening(intent)
        } catch (e: Exception) { finish(error = "O ditado no aparelho está indisponível.") }
      }
    }.runOnQueue(Queues.MAIN)
    // With nothing pending, cancel does nothing.
    AsyncFunction("cancel") { finish(error = "Ditado cancelado.") }.runOnQueue(Queues.MAIN)
    OnActivityEntersForeground { foreground = true }
    OnActivityEntersBackground {
      foreground = false
      // Finish is posted to the main looper because the recognizer and pending state are otherwise
      // touched only on the main queue.
      main.post { finish(error = "Ditado interrompido.") }
    }
    OnDestroy {
      foreground = false
      main.post { finish(error = "Ditado encerrado.") }
    }
  }

  private fun finish(text: String? = null, error: String? = null) {
    // Clearing pending first means each promise settles once. Later callbacks, timeouts, cancel or
    // lifecycle events then find nothing pending and return.
    val promise = pending ?: return
    pending = null
    main.removeCallbacks(timeout)
    val active = recognizer
    // Clearing the field before destroy makes any late callback from this recognizer fail the
    // identity check.
    recognizer = null
    // The promise is settled even if releasing the recognizer throws.
    try { active?.destroy() } finally {
      if (text != null) promise.resolve(text) else promise.reject("dictation", error, null)
    }
  }
}
