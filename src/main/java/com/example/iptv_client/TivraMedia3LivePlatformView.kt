/*
 * Hosts live video in a Flutter platform view. A black root frame centres an aspect-ratio frame,
 * which holds a non-focusable SurfaceView. Surface creation and destruction are forwarded to the
 * live core, which renders to the newest surface. The core's size hook keeps the frame's aspect
 * ratio in step with the video. A null core still yields a view, but it stays black.
 */
package com.example.iptv_client

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.AspectRatioFrameLayout
import io.flutter.plugin.platform.PlatformView

/**
 * Live-TV PlatformView. Owns a SurfaceView attached to a [TivraMedia3LiveCore] (ExoPlayer) and
 * an [AspectRatioFrameLayout] that enforces the chosen resize mode (FIT / FILL / ZOOM).
 *
 * Nothing in the view is focusable. The PlatformView only forwards surface callbacks to the
 * [TivraMedia3LiveCore].
 */
class TivraMedia3LivePlatformView(
  context: Context,
  private val core: TivraMedia3LiveCore?,
  aspectMode: Int,
) : PlatformView {

  private val surfaceView = SurfaceView(context).apply { isFocusable = false; isFocusableInTouchMode = false }
  private val aspectFrame: AspectRatioFrameLayout = AspectRatioFrameLayout(context).apply {
    // Mode 1 crops to fill (zoom) and 2 stretches (fill). Any other value, including the factory's
    // default 0, fits with letterboxing.
    resizeMode = when (aspectMode) {
      1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
      2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
      else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
    addView(
      surfaceView,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
    )
    isFocusable = false
    isFocusableInTouchMode = false
  }

  private val root = FrameLayout(context).apply {
    setBackgroundColor(Color.BLACK)
    addView(
      aspectFrame,
      FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.CENTER,
      )
    )
    isFocusable = false
    isFocusableInTouchMode = false
  }

  private val sizeHook: (Int, Int) -> Unit = { w, h ->
    if (w > 0 && h > 0) aspectFrame.setAspectRatio(w.toFloat() / h)
  }

  init {
    if (core == null) {
      // Without a core nothing is ever rendered into the surface.
      Log.e(TAG, "no live core for platform view — black screen")
    }
    if (core != null) {
      // Restore the correct aspect ratio immediately if the video size arrived before the platform
      // view was created.
      if (core.videoW > 0 && core.videoH > 0) {
        // For example, 1920×1080 gives a ratio of about 1.778.
        aspectFrame.setAspectRatio(core.videoW.toFloat() / core.videoH)
      }
      // This replaces any hook set by another view on the same core, and dispose resets it to
      // null while it is still this view's.
      core.onSizeForView = sizeHook
    }

    // Surface lifecycle → forward to core.
    surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(holder: SurfaceHolder) {
        core?.attachSurface(holder.surface)
      }
      // Size changes need no action here, because the aspect frame handles layout.
      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { /* no-op */ }
      override fun surfaceDestroyed(holder: SurfaceHolder) {
        core?.removeSurface(holder.surface)
      }
    })
  }

  override fun getView(): View = root

  override fun dispose() {
    if (core != null && core.onSizeForView === sizeHook) core.onSizeForView = null
    // Removing just this surface, instead of detaching everything, lets another view on the same
    // core keep rendering.
    surfaceView.holder.surface?.let { core?.removeSurface(it) }
  }

  companion object { private const val TAG = "TivraMedia3LiveView" }
}
