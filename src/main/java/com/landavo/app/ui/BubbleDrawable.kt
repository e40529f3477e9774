/*
 * Draws a chat bubble with a small tail at a bottom corner, on the right when mine is true and on
 * the left otherwise, with an optional 1dp outline and a soft drop shadow. Each bounds change
 * rebuilds the path and renders the blurred shadow into a bitmap of the same size, so draw only
 * blits that bitmap and then fills and strokes the path.
 */
package com.landavo.app.ui

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

class BubbleDrawable(
    private val mine: Boolean,
    color: Int,
    strokeColor: Int?,
    private val density: Float
) : Drawable() {

    private val path = Path()

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
    }

    private val strokePaint = strokeColor?.let {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.color = it
            strokeWidth = density
        }
    }

    // Pre-rendered shadow: blur computed once per bounds change, not every frame
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = 0x30000000
        maskFilter = BlurMaskFilter(dp(2f), BlurMaskFilter.Blur.NORMAL)
    }
    private var shadowBitmap: Bitmap? = null
    private val shadowBitmapPaint = Paint()

    private fun dp(v: Float) = v * density

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        buildPath(bounds.width().toFloat(), bounds.height().toFloat())
        buildShadow(bounds.width(), bounds.height())
    }

    private fun buildShadow(w: Int, h: Int) {
        shadowBitmap = null
        // With zero-size bounds or an empty path no shadow bitmap exists, and draw simply skips
        // it.
        if (w <= 0 || h <= 0 || path.isEmpty) return
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawPath(path, shadowPaint)
        shadowBitmap = bmp
    }

    private fun buildPath(w: Float, h: Float) {
        path.reset()
        if (w <= 0 || h <= 0) return

        // At density 2 and height 100, tailH is 10, so the body's bottom edge is at 90. The tail's
        // side curve starts at 64 (90 minus notchH 26), and its tip sits at 97.
        val r          = dp(12f)
        val tailW      = dp(5f)
        val tailH      = dp(5f)
        val notchH     = dp(13f)
        // With an outline, the left-tail shape is inset by 1dp on its top, right and left edges,
        // so the stroke stays inside the bounds. The right-tail shape does not use s.
        val s          = if (strokePaint != null) dp(1f) else 0f
        val bottomTail = h - tailH
        val smooth     = dp(2f)

        if (mine) {
            // Here sb is the body's right edge, and the tail fills the tailW strip beyond it,
            // reaching nearly to the bottom-right corner of the bounds.
            val sb = w - tailW
            path.moveTo(r, 0f)
            path.lineTo(sb - r, 0f)
            path.quadTo(sb, 0f, sb, r)
            path.lineTo(sb, bottomTail - notchH)
            path.quadTo(sb, bottomTail - smooth, w - dp(0.5f), h - dp(1.5f))
            path.quadTo(sb - dp(6f), bottomTail - dp(0.5f), sb - notchH, bottomTail)
            path.lineTo(r, bottomTail)
            path.quadTo(0f, bottomTail, 0f, bottomTail - r)
            path.lineTo(0f, r)
            path.quadTo(0f, 0f, r, 0f)
            path.close()
        } else {
            val sb  = tailW + s
            val se  = w - s
            path.moveTo(sb + r, s)
            path.lineTo(se - r, s)
            path.quadTo(se, s, se, s + r)
            path.lineTo(se, bottomTail - r)
            path.quadTo(se, bottomTail, se - r, bottomTail)
            path.lineTo(sb + notchH, bottomTail)
            path.quadTo(sb + dp(6f), bottomTail - dp(0.5f), s + dp(0.5f), h - dp(1.5f))
            path.quadTo(sb, bottomTail - smooth, sb, bottomTail - notchH)
            path.lineTo(sb, s + r)
            path.quadTo(sb, s, sb + r, s)
            path.close()
        }
    }

    override fun draw(canvas: Canvas) {
        // An empty path means no usable bounds were seen yet, so it is rebuilt from the current
        // bounds. At zero size it stays empty, and this repeats on every draw.
        if (path.isEmpty) {
            buildPath(bounds.width().toFloat(), bounds.height().toFloat())
            buildShadow(bounds.width(), bounds.height())
        }
        // The shadow is drawn 1dp lower than the bubble, so it shows mostly below the bottom edge.
        shadowBitmap?.let { canvas.drawBitmap(it, 0f, dp(1f), shadowBitmapPaint) }
        canvas.drawPath(path, fillPaint)
        strokePaint?.let { canvas.drawPath(path, it) }
    }

    override fun setAlpha(alpha: Int) { fillPaint.alpha = alpha; strokePaint?.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { fillPaint.colorFilter = colorFilter; strokePaint?.colorFilter = colorFilter; invalidateSelf() }
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
