/*
 * Keeps one chat wallpaper as a JPEG in app-internal storage, paired with a timestamp in
 * LocalStore that marks it as set. saveFromUri reads the picked image, center-crops it to the
 * screen's aspect ratio, caps its longest side and writes it. loadBitmap and clear read or reset
 * both the file and the timestamp together.
 */
package com.landavo.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.landavo.app.data.LocalStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ChatWallpaper {

    private const val FILE_NAME = "chat_wallpaper.jpg"
    private const val MAX_SIDE = 1440

    fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * Needs both a nonzero timestamp and an existing file, and clear zeroes the timestamp even if
     * the delete fails.
     */
    fun isSet(context: Context): Boolean =
        LocalStore.chatWallpaperTs(context) > 0 && file(context).exists()

    /** Faz crop centralizado pra caber na tela + comprime + salva interno. */
    suspend fun saveFromUri(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        // Any exception while reading, decoding or writing becomes false instead of propagating.
        runCatching {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext false
            val src = ImageUtils.decodeOriented(bytes, 1920) ?: return@withContext false

            val cropped = centerCropToScreen(context, src)

            val outFile = file(context)
            val ok = outFile.outputStream().use { os ->
                cropped.compress(Bitmap.CompressFormat.JPEG, 85, os)
            }
            if (!ok) return@withContext false
            // The timestamp is recorded only after compress reports success.
            LocalStore.setChatWallpaperTs(context, System.currentTimeMillis())
            true
        }.getOrDefault(false)
    }

    /** Carrega o papel de parede salvo, ou null se não houver. */
    suspend fun loadBitmap(context: Context): Bitmap? = withContext(Dispatchers.IO) {
        if (!isSet(context)) return@withContext null
        runCatching {
            BitmapFactory.decodeFile(file(context).absolutePath)
        }.getOrNull()
    }

    fun clear(context: Context) {
        runCatching { file(context).delete() }
        LocalStore.setChatWallpaperTs(context, 0L)
    }

    /** Center-crop pra aspect ratio da tela. */
    private fun centerCropToScreen(context: Context, src: Bitmap): Bitmap {
        val dm = context.resources.displayMetrics
        val targetRatio = dm.widthPixels.toFloat() / dm.heightPixels.toFloat()

        val srcW = src.width
        val srcH = src.height
        val srcRatio = srcW.toFloat() / srcH.toFloat()

        val cropW: Int
        val cropH: Int
        // Example: a 1080x1920 screen gives ratio 0.5625, and a 1920x1080 source (ratio 1.78)
        // keeps height 1080, crops the width to 607 and starts at x 656.
        if (srcRatio > targetRatio) {
            // muito largo: corta laterais
            cropH = srcH
            // coerceAtLeast(1) keeps createBitmap from getting a zero size for extreme ratios.
            cropW = (srcH * targetRatio).toInt().coerceAtLeast(1)
        } else if (srcRatio < targetRatio) {
            // muito alto: corta topo/base
            cropW = srcW
            cropH = (srcW / targetRatio).toInt().coerceAtLeast(1)
        } else {
            cropW = srcW
            cropH = srcH
        }
        val left = (srcW - cropW) / 2
        val top = (srcH - cropH) / 2
        val cropped = Bitmap.createBitmap(src, left, top, cropW, cropH)

        val maxSide = maxOf(cropped.width, cropped.height)
        // Continuing the example, 607x1080 is within 1440 and returned as is, while an 1800x3200
        // crop scales by 0.45 to 810x1440.
        if (maxSide <= MAX_SIDE) return cropped
        val scale = MAX_SIDE.toFloat() / maxSide.toFloat()
        return Bitmap.createScaledBitmap(
            cropped,
            (cropped.width * scale).toInt(),
            (cropped.height * scale).toInt(),
            true
        )
    }
}
