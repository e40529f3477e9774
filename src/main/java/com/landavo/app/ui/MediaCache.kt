/*
 * Maps media URLs to files in per-kind subfolders of a cache directory, and downloads them there.
 * The file name comes from a hash of the URL, so the same URL always resolves to the same path.
 * voiceFile or photoFile picks the path, isCached checks whether it already holds bytes, download
 * fills it, and trim keeps a folder under a byte cap by deleting the oldest files. Each download
 * goes to a sibling ".tmp" file first, so the target file only appears once the body has fully
 * arrived.
 */
package com.landavo.app.ui

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Cache en disco para notas de voz y fotos, por URL hasheada. Los archivos se recortan a un
 * tope por carpeta.
 */
object MediaCache {

    /** Hash corto y estable (hex) de la URL, usado como nombre de archivo. */
    fun hashOf(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // A SHA-256 digest is 64 hex characters, and take(32) keeps the first half.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** Archivo de destino para una nota de voz, conservando la extensión de audio de la URL. */
    fun voiceFile(cacheDir: File, url: String): File {
        // The query string is cut off before the extension is read, so ".../note.OGG?x=1" yields
        // "ogg". A URL with no dot yields an empty string.
        val rawExt = url.substringBefore("?").substringAfterLast('.', "").lowercase()
        // Anything that is not 2 to 5 letters or digits, such as "" or "mp3/x", falls back to the
        // "audio" extension.
        val ext = rawExt.takeIf { it.length in 2..5 && it.all(Char::isLetterOrDigit) } ?: "audio"
        return File(File(cacheDir, "voice-notes").apply { mkdirs() }, hashOf(url) + "." + ext)
    }

    /** Archivo de destino para la copia local de una foto. */
    fun photoFile(cacheDir: File, url: String): File =
        File(File(cacheDir, "photos").apply { mkdirs() }, hashOf(url) + ".img")

    /**
     * A zero-length file counts as not cached, which matches download rejecting empty bodies.
     */
    fun isCached(file: File): Boolean = file.exists() && file.length() > 0

    /** Descarga [url] a [target] pasando por un archivo temporal. @return true si quedó cacheado. */
    fun download(url: String, target: File): Boolean {
        val tmp = File(target.parentFile, target.name + ".tmp")
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            // An empty response counts as a failure, and no target file is created.
            if (tmp.length() <= 0) { tmp.delete(); return false }
            if (target.exists()) target.delete()
            // If the rename fails, the temp file is copied over the target and then removed.
            if (!tmp.renameTo(target)) { tmp.copyTo(target, overwrite = true); tmp.delete() }
            isCached(target)
        } catch (e: Exception) {
            // Any exception, including timeouts and HTTP error statuses thrown by inputStream,
            // removes the partial temp file and returns false.
            tmp.delete()
            false
        }
    }

    /** Borra los archivos más viejos hasta que el total de [dir] quede bajo [maxBytes]. */
    fun trim(dir: File, maxBytes: Long) {
        runCatching {
            // Only plain files count, and subfolders are ignored. The return exits trim itself,
            // because runCatching is inline.
            val files = dir.listFiles()?.filter(File::isFile) ?: return
            var total = files.sumOf { it.length() }
            if (total <= maxBytes) return
            // Files are deleted oldest first. With files of 40, 30 and 50 bytes (oldest first) and
            // a 60-byte cap, the total goes 120, then 80, then 50, and the loop stops.
            for (f in files.sortedBy { it.lastModified() }) {
                if (total <= maxBytes) break
                total -= f.length()
                f.delete()
            }
        }
    }
}
