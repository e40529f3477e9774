// Stub server: in-memory file buckets. Replaces Appwrite Storage
// (/v1/storage/buckets/{bucket}/files: multipart upload, metadata, view, download, preview, delete).
package com.landavo.stubs.server

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import okio.ByteString

class Storage {
    class StoredFile(val meta: JsonObject, val mime: String, val bytes: ByteArray)

    /**
     * Files are keyed by bucket and id only, so no bucket has to exist and no permission is
     * checked on read or delete. Appwrite answers an unknown bucket with a 404 and enforces file
     * permissions.
     */
    private val files = HashMap<String, StoredFile>()

    private fun notFound(): Nothing =
        throw ApiError(404, "storage_file_not_found", "The requested file could not be found.")

    /** Reads the multipart form (fileId, permissions[], file) and keeps the file. */
    fun upload(bucket: String, contentType: String?, body: ByteString?): JsonObject {
        val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw ApiError(400, "storage_invalid_file", "Invalid file: multipart/form-data expected")
        var fileId: String? = null; var name = "file"; var mime = "application/octet-stream"
        var bytes: ByteArray? = null
        val perms = ArrayList<JsonElement>()
        /**
         * The whole body is taken as one upload with chunksTotal 1, and any Content-Range header
         * is ignored, so Appwrite's chunked uploads of large files are not reproduced.
         */
        MultipartReader(Buffer().write(body ?: ByteString.EMPTY), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val field = Regex("""\bname="([^"]*)"""").find(cd)?.groupValues?.get(1)
                val data = part.body.readByteArray()
                when (field) {
                    "fileId" -> fileId = String(data)
                    "permissions[]" -> perms += JsonPrimitive(String(data))
                    "file" -> {
                        bytes = data
                        Regex("""filename="([^"]*)"""").find(cd)?.let { name = it.groupValues[1] }
                        part.headers["Content-Type"]?.let { mime = it.substringBefore(';').trim() }
                    }
                }
            }
        }
        val content = bytes ?: throw ApiError(400, "storage_file_empty", "Empty file passed to the endpoint.")
        synchronized(this) {
            val id = checkId("fileId", fileId)
            if ("$bucket/$id" in files) throw ApiError(409, "storage_file_already_exists",
                "A storage file with the requested ID already exists.")
            val now = nowTs()
            val md5 = MessageDigest.getInstance("MD5").digest(content).joinToString("") { "%02x".format(it) }
            val meta = JsonObject(mapOf(
                "\$id" to JsonPrimitive(id), "bucketId" to JsonPrimitive(bucket),
                "\$createdAt" to JsonPrimitive(now), "\$updatedAt" to JsonPrimitive(now),
                "\$permissions" to JsonArray(perms), "name" to JsonPrimitive(name),
                "signature" to JsonPrimitive(md5), "mimeType" to JsonPrimitive(mime),
                "sizeOriginal" to JsonPrimitive(content.size), "chunksTotal" to JsonPrimitive(1),
                "chunksUploaded" to JsonPrimitive(1),
            ))
            files["$bucket/$id"] = StoredFile(meta, mime, content)
            return meta
        }
    }

    fun get(bucket: String, id: String): StoredFile = synchronized(this) { files["$bucket/$id"] } ?: notFound()

    fun delete(bucket: String, id: String) { synchronized(this) { files.remove("$bucket/$id") } ?: notFound() }

    /** Preview: an image scaled down to fit width/height (bytes as stored when it is no image
     *  this JVM can read, or when no smaller size is asked). */
    fun preview(f: StoredFile, width: Int, height: Int): Pair<ByteArray, String> {
        val fmt = when (f.mime) { "image/jpeg", "image/jpg" -> "jpg"; "image/png" -> "png"; else -> null }
        val img = fmt?.let { runCatching { ImageIO.read(ByteArrayInputStream(f.bytes)) }.getOrNull() }
            ?: return f.bytes to f.mime
        val scale = listOfNotNull(
            if (width > 0) width.toDouble() / img.width else null,
            if (height > 0) height.toDouble() / img.height else null,
        ).minOrNull() ?: 1.0
        if (scale >= 1.0) return f.bytes to f.mime
        val w = maxOf(1, (img.width * scale).toInt()); val h = maxOf(1, (img.height * scale).toInt())
        val out = BufferedImage(w, h, if (fmt == "png") BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(img, 0, 0, w, h, null); g.dispose()
        val bos = ByteArrayOutputStream(); ImageIO.write(out, fmt, bos)
        return bos.toByteArray() to f.mime
    }
}
