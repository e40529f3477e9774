/*
 * Sends a best-effort push request whose JSON the caller's lambda builds, and reports whether the
 * worker said it delivered anything; every failure becomes false.
 */
package com.landavo.app.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Notificación push "best-effort" al destinatario vía el worker push.
 * Devuelve true SOLO si el worker confirmó "sent">0.
 * Nunca lanza: ante cualquier error, false.
 */
internal suspend fun notifyPush(build: JsonObjectBuilder.() -> Unit): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val body = buildJsonObject(build)
        // The derived client keeps the shared client's configuration but caps connect at 5 s and
        // read at 6 s, so a slow worker cannot stall the caller for long.
        AppwriteClient.client.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()
            .newCall(Request.Builder().url(System.getProperty("landavo.pushWorkerUrl", "https://push-worker.example"))
                .post(body.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { res ->
                val txt = res.body?.string().orEmpty()
                if (!res.isSuccessful) return@use false
                // Non-JSON, a missing "sent" or a non-integer one counts as 0; for example
                // {"sent":2} yields true and {"sent":0} false.
                val sent = runCatching { AppwriteClient.json.parseToJsonElement(txt).jsonObject }
                    .getOrNull()?.get("sent")?.jsonPrimitive?.content?.toIntOrNull() ?: 0
                sent > 0
            }
    }.getOrDefault(false)
}
