/*
 * Image helpers shared by the screens: data: URLs to bytes, sampled decoding with the EXIF
 * orientation applied, JPEG resizing and loading a bitmap from a URL.
 */
package com.landavo.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageUtils {

    /** Bytes de una URL data:…;base64,…; null si no lo es. */
    fun dataUrlBytes(url: String?): ByteArray? {
        if (url == null || !url.startsWith("data:", true)) return null
        val comma = url.indexOf(',')
        if (comma < 0) return null
        return runCatching { Base64.decode(url.substring(comma + 1), Base64.DEFAULT) }.getOrNull()
    }

    /** Orientación EXIF de una imagen (ExifInterface.ORIENTATION_*). */
    fun exifOrientation(bytes: ByteArray): Int = runCatching {
        ExifInterface(bytes.inputStream()).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    /** Gira o refleja el bitmap según la orientación EXIF. */
    fun applyOrientation(bmp: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            else -> return bmp
        }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    private fun sampleFor(w: Int, h: Int, maxDim: Int): Int {
        var s = 1
        while (maxOf(w, h) / s > maxDim) s *= 2
        return s
    }

    /** Decodifica con muestreo (lado mayor ≤ ~maxDim) y la orientación EXIF aplicada. */
    fun decodeOriented(bytes: ByteArray, maxDim: Int): Bitmap? = runCatching {
        val b = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, b)
        if (b.outWidth <= 0 || b.outHeight <= 0) return null
        val o = BitmapFactory.Options().apply { inSampleSize = sampleFor(b.outWidth, b.outHeight, maxDim) }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o) ?: return null
        applyOrientation(bmp, exifOrientation(bytes))
    }.getOrNull()

    fun decodeFileOriented(f: File, maxDim: Int): Bitmap? =
        runCatching { decodeOriented(f.readBytes(), maxDim) }.getOrNull()

    /** Reduce a maxDim (lado mayor) y recodifica en JPEG; null si no se puede decodificar. */
    fun resizeJpeg(bytes: ByteArray, maxDim: Int, quality: Int): ByteArray? = runCatching {
        var bmp = decodeOriented(bytes, maxDim) ?: return null
        val longest = maxOf(bmp.width, bmp.height)
        if (longest > maxDim) {
            val f = maxDim.toFloat() / longest
            bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt().coerceAtLeast(1),
                (bmp.height * f).toInt().coerceAtLeast(1), true)
        }
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }.getOrNull()

    /** Descarga (o lee de una URL data:) y decodifica un bitmap; null si falla. */
    suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        val bytes = dataUrlBytes(url) ?: runCatching { URL(url).openStream().use { it.readBytes() } }.getOrNull()
        bytes?.let { decodeOriented(it, 2048) }
    }
}
