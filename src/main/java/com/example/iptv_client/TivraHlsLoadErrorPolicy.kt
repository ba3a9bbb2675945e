/*
 * Chooses the retry delay for HLS load errors by walking the exception's cause chain from the
 * outermost link inward. The first link that matches decides the delay. Errors with no matching
 * link get the default policy's delay.
 */
package com.example.iptv_client

import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Load error policy for HLS. Walks the cause chain of the load error:
 * - a stuck playlist is retried after a short fixed delay;
 * - terminal provider rejections (401/403/456) fail fast without an ExoPlayer retry.
 * Everything else falls back to the default policy.
 */
internal class TivraHlsLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {
  override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
    var cur: Throwable? = loadErrorInfo.exception
    // The first matching link wins, so a stuck playlist that wraps an HTTP 403 still retries after
    // 1500 ms.
    while (cur != null) {
      if (cur is HlsPlaylistTracker.PlaylistStuckException) return 1500L
      if (cur is HttpDataSource.InvalidResponseCodeException) {
        when (cur.responseCode) {
          401, 403, 456 -> {
            Log.i("TivraMedia3Core", "load-error fail-fast http=${cur.responseCode} (no exo retry)")
            return C.TIME_UNSET  // terminal provider rejection → fail fast
          }
        }
      }
      cur = cur.cause
    }
    // Reached when no link in the chain matched, including when the exception has no cause at all.
    return super.getRetryDelayMsFor(loadErrorInfo)
  }
}
