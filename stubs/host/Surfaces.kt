/*
 * Part of the start and the tests: gives a shown SurfaceView its surface. Robolectric's SurfaceView
 * holder carries no Surface (getSurface() is null), so the view gets a holder that carries a real
 * Surface, an ImageReader's (valid with Robolectric's native graphics too, where one over a
 * SurfaceTexture is not), and its callbacks hear "created" and "changed" with that holder.
 */
package stubs

import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.Surface
import android.view.SurfaceView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

object Surfaces {
    /** Kept for the run: a reader collected without being closed is reported as a leak. */
    private val readers = mutableListOf<ImageReader>()

    fun show(view: SurfaceView) {
        val shadow = shadowOf(view)
        val reader = ImageReader.newInstance(maxOf(1, view.width), maxOf(1, view.height), PixelFormat.RGBA_8888, 2)
        readers.add(reader)
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface(): Surface = reader.surface
        }
        shadow.fakeSurfaceHolder.callbacks.forEach(holder::addCallback)
        // From now on view.holder is this one, so holder.surface is the surface the callbacks get.
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder)
        for (callback in holder.callbacks.toList()) {
            callback.surfaceCreated(holder)
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, maxOf(1, view.width), maxOf(1, view.height))
        }
    }
}
