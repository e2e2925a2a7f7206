/*
 * Runs one full-duplex voice session at a time: start opens a 24 kHz mono 16-bit microphone and
 * speaker, a capture thread sends whole frames as base64 "pcm" events, and play decodes base64
 * chunks and queues them for a single playback thread. The module keeps at most one Duplex in
 * current, guarded by its own monitor, and closeSession tears it down on stop, on entering
 * background and on destroy. After a read or write error, "audioFailure" fires but current stays
 * set, so stop must be called before start succeeds again.
 */
package com.zaldedor.james.audio

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

private const val SAMPLE_RATE = 24_000
/**
 * At 24 000 samples per second this is 200 ms, or 9 600 bytes per frame.
 */
private const val FRAME_SAMPLES = 4_800
private const val BYTES_PER_SAMPLE = 2

class JamesAudioModule : Module() {
  private var current: Duplex? = null
  /**
   * Volatile because lifecycle callbacks write it while start reads it.
   */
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
      synchronized(this@JamesAudioModule) {
        // Checked again under the lock, since backgrounding or another start may have run after
        // the checks above.
        check(foreground && current == null)
        current = Duplex(
          { sendEvent("pcm", mapOf("audio" to it)) },
          { sendEvent("audioFailure", emptyMap<String, Any>()) },
        )
        // If the microphone or speaker fails to open, closeSession releases what was built and
        // clears current, so a later start is not refused.
        try {
          current!!.start()
        } catch (error: Exception) {
          closeSession()
          throw error
        }
      }
    }

    // Base64 (no wrap) chunk of 16-bit PCM samples for playback.
    AsyncFunction("play") { audio: String ->
      require(audio.length in 4..64_000)
      val bytes = Base64.decode(audio, Base64.NO_WRAP)
      // Even byte counts keep whole samples; 48 000 bytes is one second of audio, and its base64
      // form is exactly the 64 000-character limit above.
      require(bytes.size in BYTES_PER_SAMPLE..48_000 && bytes.size % BYTES_PER_SAMPLE == 0)
      // With no session the chunk is dropped and the call still returns true.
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
      // Set before closing so a start racing with this callback fails its locked check.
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

/**
 * One voice session: the microphone's whole frames go to onPcm as base64 unless muted, and queued
 * chunks are written to the speaker in order. A read or write error calls onFailure once and ends
 * capture; close calls nothing back.
 */
private class Duplex(
  private val onPcm: (String) -> Unit,
  private val onFailure: () -> Unit,
) {
  val muted = AtomicBoolean(false)
  private val closed = AtomicBoolean(false)
  @Volatile private var running = false
  private var record: AudioRecord? = null
  private var track: AudioTrack? = null
  private var capture: Thread? = null
  /**
   * One thread writes chunks strictly in the order enqueue submits them.
   */
  private val playback = Executors.newSingleThreadExecutor { Thread(it, "james-playback").apply { isDaemon = true } }

  fun start() {
    val frameBytes = FRAME_SAMPLES * BYTES_PER_SAMPLE
    val microphone = AudioRecord(
      MediaRecorder.AudioSource.VOICE_COMMUNICATION,
      SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      maxOf(frameBytes, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)),
    ).also { record = it }
    val speaker = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(SAMPLE_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .build(),
      )
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(maxOf(frameBytes, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
      .build()
      .also { track = it }
    // Both objects are already stored in record and track, so close can still release them when
    // either check throws.
    check(microphone.state == AudioRecord.STATE_INITIALIZED) { "O microfone não abriu." }
    check(speaker.state == AudioTrack.STATE_INITIALIZED) { "O alto-falante não abriu." }
    microphone.startRecording()
    speaker.play()
    running = true
    capture = thread(name = "james-capture", isDaemon = true) {
      val frame = ByteArray(frameBytes)
      while (running) {
        var filled = 0
        // Keeps reading until the frame is full; a partly filled frame left when running turns
        // false is never sent.
        while (running && filled < frame.size) {
          val read = microphone.read(frame, filled, frame.size - filled)
          if (read < 0) return@thread fail()
          filled += read
        }
        // Muted frames are still read, so the microphone keeps draining, but they are not sent.
        if (running && !muted.get()) onPcm(Base64.encodeToString(frame, Base64.NO_WRAP))
      }
    }
  }

  fun enqueue(bytes: ByteArray) {
    // Before start has built the speaker, chunks are ignored.
    val speaker = track ?: return
    playback.execute {
      var offset = 0
      // Once fail or close clears running, the rest of this chunk is dropped.
      while (running && offset < bytes.size) {
        val written = speaker.write(bytes, offset, bytes.size - offset)
        if (written < 0) return@execute fail()
        offset += written
      }
    }
  }

  // Synchronized so that a capture and a playback error at once still call onFailure only once.
  @Synchronized
  private fun fail() {
    // After close has cleared running, a late error reports nothing.
    if (!running) return
    running = false
    onFailure()
  }

  fun close() {
    if (!closed.compareAndSet(false, true)) return
    running = false
    // Interrupts the playback thread and discards queued chunks.
    playback.shutdownNow()
    // Stopping first lets blocked reads return, so the capture thread can exit within the
    // one-second join before release.
    record?.let { runCatching { it.stop() } }
    track?.let { runCatching { it.stop() } }
    capture?.join(1_000)
    record?.release()
    track?.release()
  }
}
