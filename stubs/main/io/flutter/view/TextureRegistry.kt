/* Stand-in for Flutter's TextureRegistry (see plugin/common/BinaryMessenger.kt): a texture is a
 * plain SurfaceTexture; nothing composes it. */
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun surfaceTexture(): SurfaceTexture

        fun id(): Long

        fun release()
    }
}
