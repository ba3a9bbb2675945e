/*
 * Builds short labels for the stream info display: a resolution tier, the video codec, and an
 * audio codec/channel summary, joined with middle dots.
 */
package com.example.iptv_client

// Translate W×H pixels to a resolution tier label (4K / 1080p / 720p); smaller sizes are shown as
// their height, or width when the height is unknown.
fun resolutionLabel(width: Int?, height: Int?): String? {
  val w = width?.takeIf { it > 0 }
  val h = height?.takeIf { it > 0 }
  if (w == null && h == null) return null
  // Either dimension can raise the tier. For example, 1440×1080 is 1080p because of its height,
  // and 854×480 falls through to "480p".
  return when {
    (w ?: 0) >= 3200 || (h ?: 0) >= 2000 -> "4K"
    (w ?: 0) >= 1800 || (h ?: 0) >= 1000 -> "1080p"
    (w ?: 0) >= 1200 || (h ?: 0) >= 700 -> "720p"
    else -> "${h ?: w}p"
  }
}

// Full stream info label: resolution · video codec · audio codec and channels. Each field is optional.
fun streamInfoChipText(info: Media3PlayerCore.StreamInfo?): String =
  formatStreamInfoLabel(info).orEmpty()

fun formatStreamInfoLabel(info: Media3PlayerCore.StreamInfo?): String? {
  if (info == null) return null
  val parts = mutableListOf<String>()
  resolutionLabel(info.width, info.height)?.let(parts::add)
  info.videoCodec?.let(parts::add)
  val audioBits = StringBuilder()
  info.audioCodec?.let(audioBits::append)
  // For example, codec AAC with 6 channels gives "AAC 5.1". Seven channels also reads 5.1, and 3
  // reads "3ch".
  info.audioChannels?.let { ch ->
    val label = when {
      ch >= 8 -> "7.1"
      ch >= 6 -> "5.1"
      ch == 2 -> "2.0"
      ch == 1 -> "1.0"
      else -> "${ch}ch"
    }
    if (audioBits.isNotEmpty()) audioBits.append(' ')
    audioBits.append(label)
  }
  if (audioBits.isNotEmpty()) parts.add(audioBits.toString())
  // Returns null rather than an empty string when no field produced text.
  if (parts.isEmpty()) return null
  return parts.joinToString(" · ")
}
