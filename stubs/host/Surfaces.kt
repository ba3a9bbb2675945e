/*
 * Part of the start and the tests: gives a shown SurfaceView its surface. Robolectric's SurfaceView
 * holder carries no Surface (getSurface() is null), so its callbacks hear "created" and "changed"
 * with the same holder carrying a real Surface over a SurfaceTexture.
 */
package stubs

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.Shadows.shadowOf

object Surfaces {
    fun show(view: SurfaceView) {
        val fake = shadowOf(view).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        val holder = object : SurfaceHolder by fake {
            override fun getSurface(): Surface = surface
        }
        for (callback in fake.callbacks.toList()) {
            callback.surfaceCreated(holder)
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, maxOf(1, view.width), maxOf(1, view.height))
        }
    }
}
