package com.zaldedor.james

import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowSpeechRecognizer

class DictationTest : HostTest() {
  private fun listen() = host.call("JamesLocalDictation", "listen", wait = false)

  @Test
  fun availableFollowsOnDeviceRecognition() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    assertEquals(false, ok(call("JamesLocalDictation.available")))
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    assertEquals(true, ok(call("JamesLocalDictation.available")))
  }

  @Test
  fun listenResolvesTheTrimmedPhraseAndRejectsBlankResultsAndErrors() {
    host.run("permission grant")
    val phrase = listen()
    host.run("speech \"  pagar a luz amanhã \"")
    assertEquals("pagar a luz amanhã", ok(phrase))
    val blank = listen()
    host.run("speech \"   \"")
    assertEquals("Nenhuma fala reconhecida.", refused(blank))
    val missing = listen()
    host.run("speech error ${SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE}")
    assertEquals("O modelo de ditado em português está indisponível neste aparelho.", refused(missing))
  }

  @Test
  fun listenRefusesWithoutPermissionOrWhileBusyAndEndsOnCancelOrBackground() {
    assertEquals("unavailable", listen().code)
    host.run("permission grant")
    val first = listen()
    assertEquals("busy", listen().code)
    ok(call("JamesLocalDictation.cancel"))
    assertEquals("Ditado cancelado.", refused(first))
    val second = listen()
    host.run("background")
    assertEquals("Ditado interrompido.", refused(second))
  }
}
