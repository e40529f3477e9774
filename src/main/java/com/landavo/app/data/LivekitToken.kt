/*
 * Asks the token worker for a voice-call token for a caller and peer pair, and returns the parsed
 * JSON reply or throws IOException.
 */
package com.landavo.app.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Token de llamada de voz (LiveKit) pedido al worker de tokens.
 */
internal suspend fun livekitToken(
    meUser: String, peerUser: String,
): JsonObject = withContext(Dispatchers.IO) {
    val body = buildJsonObject { put("me", meUser); put("peer", peerUser) }
    val req = Request.Builder().url(System.getProperty("landavo.callTokensUrl", "https://call-tokens.example"))
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()
    // use closes the response even when one of the throws below fires.
    AppwriteClient.client.newCall(req).execute().use { resp ->
        val status = resp.code
        val raw = resp.body?.string().orEmpty()
        // A non-JSON reply reports the status plus at most the first 200 characters of the raw
        // body.
        val j = runCatching { AppwriteClient.json.parseToJsonElement(raw).jsonObject }
            .getOrElse { throw IOException("Respuesta no-JSON del token de llamada ($status): ${raw.take(200)}") }
        // A success status without a "token" key also counts as failure; the message prefers
        // "error", then "message", then the status with the truncated body.
        if (status >= 400 || j["token"] == null) {
            throw IOException(j["error"]?.jsonPrimitive?.content
                ?: j["message"]?.jsonPrimitive?.content
                ?: "Error $status: ${raw.take(200)}")
        }
        j
    }
}
