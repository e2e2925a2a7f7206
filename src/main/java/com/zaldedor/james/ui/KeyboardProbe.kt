package com.zaldedor.james.ui

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Reports how far the on-screen keyboard overlaps the bottom of this view, in
 * density-independent units, through the `onOverlapChange` event.
 *
 * - API 30+: compares this view's window-relative bottom with the window height minus the
 *   IME inset.
 * - Older APIs: compares this view's on-screen bottom with the visible display frame.
 *
 * The overlap is sampled on every layout pass and on inset dispatch, and is only sent
 * when it changes.
 */
class KeyboardProbe(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  private val onOverlapChange by EventDispatcher<Map<String, Double>>()
  private val location = IntArray(2)
  private val frame = Rect()
  /**
   * Overlap is never negative, so -1 forces the first sample to be sent.
   */
  private var previousPixels = -1

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Reset so a reattached view re-reports its current overlap.
    previousPixels = -1
    viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    // Asks for an inset pass so a value arrives soon after attaching.
    ViewCompat.requestApplyInsets(this)
  }

  override fun onDetachedFromWindow() {
    viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    super.onDetachedFromWindow()
  }

  private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
    publishOverlap(ViewCompat.getRootWindowInsets(this))
  }

  init {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, dispatchedInsets ->
      publishOverlap(ViewCompat.getRootWindowInsets(this) ?: dispatchedInsets)
      // Insets pass through unchanged to children.
      dispatchedInsets
    }
  }

  private fun publishOverlap(insets: WindowInsetsCompat?) {
    // An unmeasured view has no bottom yet; the next layout pass retries.
    if (height == 0 || insets == null) return

    val pixels = if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getLocationInWindow(location)
        val windowHeight = context.getSystemService(WindowManager::class.java)
          ?.currentWindowMetrics
          ?.bounds
          ?.height()
          ?: return
        val imeTop = windowHeight -
          insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        (location[1] + height - imeTop).coerceAtLeast(0)
      } else {
        getWindowVisibleDisplayFrame(frame)
        getLocationOnScreen(location)
        (location[1] + height - frame.bottom).coerceAtLeast(0)
      }
    } else {
      0
    }

    if (pixels == previousPixels) return
    previousPixels = pixels
    // Divides by density: 500 px at 2.5 sends 200.
    onOverlapChange(mapOf("bottom" to pixels / resources.displayMetrics.density.toDouble()))
  }
}
