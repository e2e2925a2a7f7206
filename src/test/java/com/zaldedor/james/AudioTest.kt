package com.zaldedor.james

import android.media.AudioRecord
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord

class AudioTest : HostTest() {
  private fun pcm(frames: Int) = ByteArray(frames * 9_600) { (it * 7 + it / 9_600).toByte() }

  @Test
  fun sessionSendsFramesPlaysChunksAndStopsWhenMutedStoppedOrInBackground() {
    host.run("permission grant")
    val input = pcm(3)
    host.microphone(input.inputStream())
    ok(call("JamesAudio.start"))
    host.idle(5_000) { host.events.size >= 3 }
    val frames = host.events.map { (name, body) ->
      assertEquals("pcm", name)
      Base64.decode((body as Map<*, *>)["audio"] as String, Base64.NO_WRAP)
    }
    assertArrayEquals(input, frames.reduce(ByteArray::plus))

    val chunk = Base64.encodeToString(ByteArray(4_800) { 1 }, Base64.NO_WRAP)
    ok(call("JamesAudio.play", chunk))
    ok(call("JamesAudio.play", chunk))
    host.idle(5_000) { host.played.get() == 9_600L }
    assertEquals(9_600L, host.played.get())

    ok(call("JamesAudio.mute", true))
    host.microphone(pcm(2).inputStream())
    host.idle(500) { false }
    assertEquals(3, host.events.size)

    ok(call("JamesAudio.stop"))
    host.run("background")
    refused(call("JamesAudio.start"))
    host.run("foreground")
    ok(call("JamesAudio.start"))
    ok(call("JamesAudio.stop"))
  }

  @Test
  fun startAndPlayRefusalsAndAReadFailure() {
    refused(call("JamesAudio.start"))
    host.run("permission grant")
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = AudioRecord.ERROR_INVALID_OPERATION
      }
    }
    ok(call("JamesAudio.start"))
    refused(call("JamesAudio.start"))
    refused(call("JamesAudio.play", Base64.encodeToString(ByteArray(3), Base64.NO_WRAP)))
    host.idle(5_000) { host.events.isNotEmpty() }
    assertEquals(listOf("audioFailure"), host.events.map { it.first })
    ok(call("JamesAudio.stop"))
  }
}
