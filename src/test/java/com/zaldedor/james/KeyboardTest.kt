package com.zaldedor.james

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

class KeyboardTest : HostTest() {
  @Test
  @Config(qualifiers = "xhdpi")
  fun probeSendsTheKeyboardOverlapInDpOnlyWhenItChanges() {
    host.run("view JamesKeyboardViewport")
    host.keyboard(300)
    host.keyboard(300)
    host.keyboard(0)
    assertEquals(listOf(0.0, 150.0, 0.0), host.events.map { (it.second as Map<*, *>)["bottom"] })
    assertEquals(setOf("onOverlapChange"), host.events.map { it.first }.toSet())
  }
}
