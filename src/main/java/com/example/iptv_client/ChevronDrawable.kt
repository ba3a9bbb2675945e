/*
 * Draws a left or right chevron as one filled polygon, scaling a 24-unit shape into the drawable's
 * bounds. onBoundsChange rebuilds the cached path and draw only paints it, so nothing shows until
 * bounds are set. Alpha and color filter go to the single paint.
 */
package com.example.iptv_client

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

// ----------------------------------------------------------------------------
// 좌/우 쉐브론 아이콘. 24 단위 뷰포트 기준 경로를 벡터 XML 없이
// 코드로 그리고, 색은 주입받는다.
// ----------------------------------------------------------------------------
class ChevronDrawable(
    val left: Boolean,
    private val color: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = this@ChevronDrawable.color }
    private val path = Path()

    private companion object {
        // 24 단위 뷰포트 기준 경로 좌표쌍(x,y). 첫 쌍이 moveTo, 나머지 쌍이 lineTo.
        val LEFT = floatArrayOf(
            15.41f, 7.41f, 14f, 6f, 8f, 12f, 14f, 18f, 15.41f, 16.59f, 10.83f, 12f,
        )
        val RIGHT = floatArrayOf(
            10f, 6f, 8.59f, 7.41f, 13.17f, 12f, 8.59f, 16.59f, 10f, 18f, 16f, 12f,
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun onBoundsChange(bounds: Rect) {
        // 짧은 변 기준으로 균일하게 확대하고, 남는 여백을 반씩 나눠 가운데 정렬한다.
        val scale = minOf(bounds.width(), bounds.height()) / 24f
        // With 48x32 bounds, scale is 32/24, size becomes 32, so offsetX is left + 8 and offsetY
        // is top + 0.
        val size = 24f * scale
        val offsetX = bounds.left + (bounds.width() - size) / 2f
        val offsetY = bounds.top + (bounds.height() - size) / 2f
        val pts = if (left) LEFT else RIGHT
        path.reset()
        // The step of 2 reads (x, y) pairs, so each coordinate array must have an even length.
        for (i in pts.indices step 2) {
            val x = pts[i] * scale + offsetX
            val y = pts[i + 1] * scale + offsetY
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reports TRANSLUCENT whatever the paint's alpha is.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * The intrinsic 24 matches the viewport, so scale is 1 at this size.
     */
    override fun getIntrinsicWidth(): Int = 24
    override fun getIntrinsicHeight(): Int = 24
}
