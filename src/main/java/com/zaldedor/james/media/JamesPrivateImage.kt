/*
 * Shows a base64 image in a full-size ImageView: show first clears any earlier load, skips empty
 * or oversized input, then decodes on a background dispatcher and sets the bitmap on the main
 * thread. If decoding fails, the view stays empty.
 */
package com.zaldedor.james.media

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.ImageView
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Renders a base64-encoded image, decoded off the main thread and downsampled so its
 * longest side is at most 1200 px.
 */
class JamesPrivateImage(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  private var loadJob: Job? = null
  private val image = ImageView(context).apply {
    scaleType = ImageView.ScaleType.FIT_CENTER
  }

  override val shouldUseAndroidLayout = true

  init {
    addView(image, LinearLayout.LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT,
    ))
  }

  fun show(encoded: String?) {
    clearImage()
    if (encoded.isNullOrEmpty()) return

    // Base64 length of a 4 MiB decoded payload.
    if (encoded.length > 5_592_408) return

    loadJob = CoroutineScope(Dispatchers.Main).launch {
      val bitmap = withContext(Dispatchers.Default) {
        runCatching {
          val bytes = Base64.decode(encoded, Base64.NO_WRAP)
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
          // The first pass reads only the dimensions. Non-positive sizes mean the bytes did not
          // decode, and the failed require turns the result into null through runCatching.
          require(bounds.outWidth > 0 && bounds.outHeight > 0)

          var sample = 1
          // Doubles the sample until the longest side fits. For a 5000 px side: 5000, then 2500,
          // then 1250, then 625, so the sample is 8.
          while (max(bounds.outWidth, bounds.outHeight) / sample > 1_200) sample *= 2
          BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
          )
        }.getOrNull()
      }
      image.setImageBitmap(bitmap)
    }
  }

  fun clearImage() {
    loadJob?.cancel()
    loadJob = null
    image.setImageDrawable(null)
  }
}
