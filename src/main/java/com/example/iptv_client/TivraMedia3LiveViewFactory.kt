/*
 * Builds live platform views from creation args: playerKey selects the core through coreLookup,
 * and aspectMode selects the resize mode.
 */
package com.example.iptv_client

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Creates a [TivraMedia3LivePlatformView] bound to the [TivraMedia3LiveCore] of the requested player. */
class TivraMedia3LiveViewFactory(
  private val coreLookup: (Long) -> TivraMedia3LiveCore?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    val map = args as? Map<*, *>
    val key = (map?.get("playerKey") as? Number)?.toLong()
    val aspectMode = (map?.get("aspectMode") as? Number)?.toInt() ?: 0
    // A missing or non-numeric playerKey yields a view with no core. A missing aspectMode defaults
    // to 0, which fits.
    return TivraMedia3LivePlatformView(context, key?.let(coreLookup), aspectMode)
  }
}
