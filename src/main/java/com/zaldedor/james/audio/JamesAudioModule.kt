package com.zaldedor.james.audio

import android.Manifest
import android.content.pm.PackageManager
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val SAMPLE_RATE = 24_000
private const val FRAME_SAMPLES = 4_800
private const val BYTES_PER_SAMPLE = 2

class JamesAudioModule : Module() {
  private var current: Duplex? = null
  @Volatile private var foreground = true

  override fun definition() = ModuleDefinition {
    Name("JamesAudio")

    Events("pcm", "audioFailure")

    AsyncFunction("start") {
      val activity = appContext.currentActivity ?: error("A tela precisa estar aberta.")
      check(foreground && !activity.isFinishing)
      check(
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED,
      )
      // Checked again under the lock because backgrounding can close the session between the
      // earlier check and here. A second start throws instead of replacing a running session.
      synchronized(this@JamesAudioModule) {
        check(foreground && current == null)
        current = Duplex(
          { sendEvent("pcm", mapOf("audio" to it)) },
          { sendEvent("audioFailure", emptyMap<String, Any>()) },
        )
        try {
          current!!.start()
        } catch (error: Exception) {
          // A failed start is closed so current returns to null and a later start can succeed.
          closeSession()
          throw error
        }
      }
    }

    // Base64 (no wrap) chunk of 16-bit PCM samples for playback.
    AsyncFunction("play") { audio: String ->
      require(audio.length in 4..64_000)
      val bytes = Base64.decode(audio, Base64.NO_WRAP)
      // Whole samples only, up to 48,000 bytes, which is 24,000 samples or one second at 24 kHz.
      require(bytes.size in BYTES_PER_SAMPLE..48_000 && bytes.size % BYTES_PER_SAMPLE == 0)
      // With no session, the audio is dropped and play still returns true.
      synchronized(this@JamesAudioModule) { current?.enqueue(bytes) }
      true
    }

    AsyncFunction("mute") { value: Boolean ->
      synchronized(this@JamesAudioModule) { current?.muted?.set(value) }
      true
    }

    AsyncFunction("stop") {
      closeSession()
      true
    }

    OnActivityEntersBackground {
      // Cleared before closing so a start that races in fails its foreground check.
      foreground = false
      closeSession()
    }

    OnActivityEntersForeground {
      foreground = true
    }

    OnDestroy { closeSession() }
  }

  @Synchronized
  private fun closeSession() {
    current?.close()
    current = null
  }
}
