/*
 * Turns a profile photo URL into a circular bitmap. A data: URI is decoded from its bytes, and an
 * https: URL goes through MediaCache's disk file and download. Either way the image is downsampled
 * while decoding, cropped once to a centred circle and kept in an in-memory LRU keyed by the
 * safeUrl result. loadCircleBlocking is the core path: loadCircle runs it on Dispatchers.IO, and
 * loadInto runs it on a plain thread and uses the ImageView tag to drop results the view no longer
 * wants.
 */
package com.landavo.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.LruCache
import android.widget.ImageView
import com.landavo.app.data.AppwriteClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AvatarLoader — decode, cache memoire LRU, et fournit une façon unifiee de
 * charger une photo de profil (https ou data: base64) dans une ImageView.
 *
 * Le decodage utilise [BitmapFactory.Options.inSampleSize] pour limiter
 * la résolution rasterisee de la photo.
 *
 * Le clip au cercle est fait une seule fois lors du decodage, et le Bitmap
 * résultant est réutilise depuis le cache memoire.
 */
object AvatarLoader {

    /** Taille cible des avatars decodes. */
    private const val MAX_AVATAR_PX = 256

    /** Cache memoire : clé = URL safe, valeur = Bitmap clippe en cercle. */
    private val memCache = object : LruCache<String, Bitmap>(4 * 1024) {
        // Sizes are counted in KiB, so the 4 * 1024 budget is about 4 MiB. A 256×256 ARGB_8888
        // avatar costs 256 KiB, so roughly sixteen fit, and tiny bitmaps still cost 1.
        override fun sizeOf(key: String, value: Bitmap): Int =
            (value.byteCount / 1024).coerceAtLeast(1)
    }

    /** Version public synchrone — appelle depuis un thread de fond uniquement. */
    fun circleCrop(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        if (size <= 0) return src
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        // The opaque circle is drawn first, then SRC_IN keeps the photo's pixels only where the
        // circle has coverage, which leaves the corners transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // This is the centred square of the source: for 500×375 the size is 375 and the rect is
        // left 62, top 0, right 437, bottom 375.
        val srcRect = Rect(
            (src.width  - size) / 2, (src.height - size) / 2,
            (src.width  + size) / 2, (src.height + size) / 2,
        )
        canvas.drawBitmap(src, srcRect, Rect(0, 0, size, size), paint)
        return out
    }

    /**
     * Décode un raw byte array avec [inSampleSize] minimal pour ne pas dépasser
     * [maxPx]. Évite l'OOM sur les photos haute-résolution en data: URI.
     */
    private fun decodeSampled(bytes: ByteArray, maxPx: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // This is a bounds-only pass, and a non-positive size means the bytes are not a decodable
        // image.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        // The sample size doubles until the longer side is at most twice maxPx. For a 2000×1500
        // photo with maxPx 256 the side goes 2000, 1000, 500, ending at sample 4 and about
        // 500×375.
        while (maxOf(opts.outWidth, opts.outHeight) / sample > maxPx * 2) sample *= 2
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real)
    }

    /**
     * This uses the same bounds pass and power-of-two sampling as decodeSampled, but reads a file
     * and uses MAX_AVATAR_PX as the limit.
     */
    private fun decodeFileSampled(file: File): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        while (maxOf(opts.outWidth, opts.outHeight) / sample > MAX_AVATAR_PX * 2) sample *= 2
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.absolutePath, real)
    }

    private fun decodeVia(context: Context, fetchUrl: String): Bitmap? {
        val file = MediaCache.photoFile(context.cacheDir, fetchUrl)
        if (MediaCache.isCached(file)) {
            decodeFileSampled(file)?.let { return it }
            file.delete()  // corrupt — fall through to re-download
        }
        // After a successful download the parent cache directory is trimmed with a 32 MiB budget.
        // A file that still fails to decode is deleted, so the next call downloads it again.
        if (MediaCache.download(fetchUrl, file)) {
            MediaCache.trim(file.parentFile!!, 32L * 1024 * 1024)
            decodeFileSampled(file)?.let { return it }
            file.delete()
        }
        return null
    }

    /** Variante suspendue de [loadCircleBlocking], exécutée sur [Dispatchers.IO]. */
    suspend fun loadCircle(context: Context, rawUrl: String?): Bitmap? =
        withContext(Dispatchers.IO) { loadCircleBlocking(context, rawUrl) }

    /**
     * Charge + clippe au cercle un Bitmap pour [rawUrl] (https ou data:).
     * Garde le résultat dans le cache memoire pour les prochains appels.
     * Retourne `null` si l'URL est vide, invalide, ou le decode echoue.
     *
     * **Doit etre appelé depuis un thread de fond** (decode + download disque).
     */
    fun loadCircleBlocking(context: Context, rawUrl: String?): Bitmap? {
        val url = AppwriteClient.safeUrl(rawUrl)
        if (url.isEmpty()) return null
        memCache[url]?.let { return it }
        // Any exception while downloading or decoding becomes null, and nothing is cached, so a
        // later call for the same URL tries again.
        val decoded = runCatching {
            when {
                url.startsWith("data:", true) ->
                    ImageUtils.dataUrlBytes(url)?.let { decodeSampled(it, MAX_AVATAR_PX) }
                url.startsWith("https:", true) -> decodeVia(context, url)
                else -> null
            }
        }.getOrNull() ?: return null
        val rounded = circleCrop(decoded)
        memCache.put(url, rounded)
        return rounded
    }

    /**
     * Variante asynchrone : décode en arrière-plan puis poste le Bitmap clip sur
     * la UI thread. Si [iv] a été recyclé / a recu une autre URL entre-temps,
     * le résultat est jeté.
     */
    fun loadInto(iv: ImageView, rawUrl: String?) {
        val url = AppwriteClient.safeUrl(rawUrl)
        // Clearing the tag makes any pending load for this view fail its tag check, while the
        // image already shown is left as is.
        if (url.isEmpty()) {
            iv.tag = null
            return
        }
        // 1) hit cache memoire ⇒ applique immédiatement
        memCache[url]?.let {
            iv.tag = url
            iv.setImageBitmap(it)
            return
        }
        // 2) decode asynchrone
        iv.tag = url
        val ctx = iv.context.applicationContext
        // Each cache miss starts a new thread. The tag was set before the thread starts, so if the
        // view is rebound or cleared in the meantime, the check inside post discards this result.
        Thread {
            val result = runCatching { loadCircleBlocking(ctx!!, url) }.getOrNull() ?: return@Thread
            iv.post {
                if (iv.tag == url) iv.setImageBitmap(result)
            }
        }.start()
    }

    /** Lance la PhotoViewer sur le même `data:` ou `https:` (helper de viewer). */
    fun openViewer(context: Context, rawUrl: String?, name: String) {
        val safe = AppwriteClient.safeUrl(rawUrl)
        if (safe.isEmpty()) return
        // The activity receives the sanitised URL and the name as the photo_url and photo_name
        // extras.
        context.startActivity(
            Intent(context, PhotoViewerActivity::class.java).apply {
                putExtra("photo_url", safe)
                putExtra("photo_name", name)
            }
        )
    }
}
