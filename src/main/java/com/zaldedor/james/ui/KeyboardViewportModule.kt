package com.zaldedor.james.ui

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Exposes the keyboard probe view and its single JS-visible event. */
class KeyboardViewportModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JamesKeyboardViewport")
    View(KeyboardProbe::class) {
      // Must match the onOverlapChange dispatcher property name in KeyboardProbe.
      Events("onOverlapChange")
    }
  }
}
