/*
 * Uploads raw bytes as a multipart form and returns a view URL for the stored file, or null if any
 * step throws. A file id is derived from the path: the first segment is the prefix, the last
 * segment is the name, and the result is sanitized and capped at 36 characters including the
 * extension. The id reported by the server is preferred when building the URL.
 */
package com.landavo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/* ============================================================ storage */

/** Sube a Appwrite Storage. Devuelve VIEW URL del archivo (o null si falla). */
suspend fun AppwriteClient.uploadStorage(path: String, contentType: String, bytes: ByteArray): String? =
    withContext(Dispatchers.IO) {
        try {
            val parts = path.split('/').filter { it.isNotBlank() }
            val envPfx = parts.firstOrNull() ?: "file"
            val rawName = parts.lastOrNull() ?: "file.bin"
            // Only lowercase letters and digits after the last dot are kept, at most four of them.
            // For example, "photo.JPEG" gives an empty extension.
            val ext = rawName.substringAfterLast('.', "").replace(Regex("[^a-z0-9]"), "").take(4)
            // With no dot in the name, the whole name is the base.
            val base = rawName.substringBeforeLast('.')
            var fileId = "${envPfx}-" + base.replace(Regex("[^a-zA-Z0-9._-]"), "")
            fileId = fileId.replace(Regex("[^a-zA-Z0-9._-]"), "")
            // For example, "chat/img/pic.jpeg" gives prefix "chat", base "pic" and extension
            // "jpeg". The limit becomes 36-5=31, and the final id is "chat-pic.jpeg".
            val max = 36 - (if (ext.isEmpty()) 0 else ext.length + 1)
            if (fileId.length > max) fileId = fileId.take(max)
            if (ext.isNotEmpty()) fileId = "$fileId.$ext"
            // Parameters such as charset are dropped, and a blank type falls back to
            // application/octet-stream.
            val ct = contentType.split(";")[0].trim()
            val mediaType = (ct.ifEmpty { "application/octet-stream" }).toMediaType()

            val body: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileId", fileId)
                .addFormDataPart("permissions[]", "read(\"any\")")
                .addFormDataPart("file", fileId, bytes.toRequestBody(mediaType))
                .build()
            val req = AppwriteClient.base("${AppwriteClient.ENDPOINT}/storage/buckets/media/files")
                .post(body).build()
            val j = AppwriteClient.execJson(req).jsonObject
            // If the response carries no $id, the locally built fileId is used.
            val realId = j["\$id"]?.jsonPrimitive?.content ?: fileId
            AppwriteClient.mediaViewUrl(realId)
        } catch (e: Throwable) {
            null
        }
    }
