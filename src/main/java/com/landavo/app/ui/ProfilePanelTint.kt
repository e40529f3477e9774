/*
 * Turns a contact photo into a dark panel colour. dominantColor samples a 24×24 downscale and
 * weights vivid, bright pixels. panelColor then raises the saturation and darkens the result.
 * tintFor stores the result per key in a 64-entry LRU cache, so the work runs once per key, and
 * cached lets callers read it before any bitmap exists.
 */
package com.landavo.app.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.util.LruCache
import androidx.annotation.ColorInt
import kotlin.math.max
import kotlin.ranges.coerceIn

/** Tinte oscuro de carbón pizarra de los paneles de perfil, extraído de la foto del contacto. */
object ProfilePanelTint {

    // cachea el tinte calculado por clave
    private val cache = LruCache<String, Int>(64)

    /**
     * On a cache hit the bitmap is never read, so a key reused for a different photo returns the
     * old tint.
     */
    @ColorInt
    fun tintFor(key: String, bmp: Bitmap): Int = cache.get(key) ?: panelColor(bmp).also { cache.put(key, it) }

    /** El tinte del caché si ya se calculó (para cambiarlo instantáneo antes de que la foto cargue). */
    @ColorInt
    fun cached(key: String): Int? = cache.get(key)

    /**
     * Color dominante ponderado por saturación: el tono vivo de la foto
     * pesa más que las áreas grises/oscuras de fondo.
     */
    @ColorInt
    fun dominantColor(src: Bitmap): Int {
        // createScaledBitmap can return src itself, which is why the identity check guards
        // recycle.
        val s = Bitmap.createScaledBitmap(src, SAMPLE_PX, SAMPLE_PX, true)
        val pixels = IntArray(SAMPLE_PX * SAMPLE_PX)
        s.getPixels(pixels, 0, SAMPLE_PX, 0, 0, SAMPLE_PX, SAMPLE_PX)
        if (s !== src) s.recycle()
        var rs = 0.0; var gs = 0.0; var bs = 0.0; var n = 0
        var wr = 0.0; var wg = 0.0; var wb = 0.0; var ww = 0.0
        val hsv = FloatArray(3)
        for (px in pixels) {
            // Pixels under half opacity are left out of both averages.
            if (Color.alpha(px) < 128) continue
            val r = Color.red(px); val g = Color.green(px); val b = Color.blue(px)
            rs += r; gs += g; bs += b; n++
            Color.RGBToHSV(r, g, b, hsv)
            // The weight is saturation × (0.3 + 0.7 × brightness). Grey scores 0, pure red scores
            // 1.0, and a saturated colour at brightness 0.2 scores 0.44.
            val w = hsv[1] * (0.3f + hsv[2] * 0.7f)   // favorece colores saturados y no oscuros
            wr += r * w; wg += g * w; wb += b * w; ww += w
        }
        // When every pixel is mostly transparent, a fixed dark colour is returned.
        if (n == 0) return Color.rgb(23, 27, 40)
        // If the total weight is 0.5 or less, the photo is nearly grey and the plain average is
        // used instead.
        return if (ww > 0.5) Color.rgb(
            (wr / ww).toInt().coerceIn(0, 255),
            (wg / ww).toInt().coerceIn(0, 255),
            (wb / ww).toInt().coerceIn(0, 255))
        else Color.rgb((rs / n).toInt(), (gs / n).toInt(), (bs / n).toInt())
    }

    /** Tinte oscuro del acento dominante: carbón pizarra con al menos 30% de saturación si la foto tiene matiz. */
    @ColorInt
    fun panelColor(src: Bitmap): Int {
        val rgb = dominantColor(src)
        val hsv = FloatArray(3)
        Color.RGBToHSV(Color.red(rgb), Color.green(rgb), Color.blue(rgb), hsv)
        // Saturation under 0.08 is treated as grey and left alone. Otherwise it is raised to at
        // least 0.30, so 0.10 becomes 0.30 and 0.50 stays.
        if (hsv[1] >= 0.08f) hsv[1] = max(hsv[1], 0.30f)   // asegura ~30% de presencia del matiz
        // Brightness 1.0 becomes 0.55 and is clamped to 0.32, while 0.2 becomes 0.11 and is raised
        // to 0.14.
        hsv[2] = (hsv[2] * 0.55f).coerceIn(0.14f, 0.32f)   // mucho más oscuro que el acento
        return Color.HSVToColor(hsv)
    }

    private const val SAMPLE_PX = 24
}
