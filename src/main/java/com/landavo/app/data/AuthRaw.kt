/*
 * Runs the auth-landavo Appwrite function synchronously and returns the function's own JSON reply,
 * turning a non-JSON reply or an error status into IOException.
 */
package com.landavo.app.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Ejecuta la function auth-landavo y devuelve el body crudo (sin cleanData).
 * Lanza IOException si el body no es JSON o si el status es >= 400.
 */
internal suspend fun authRaw(payload: JsonObject): JsonObject = withContext(Dispatchers.IO) {
    // The payload travels as a string under "body"; async=false makes the execution carry the
    // function's status code and response body.
    val body = buildJsonObject {
        put("body", payload.toString())
        put("async", false)
        put("method", "POST")
        put("headers", buildJsonObject { put("content-type", "application/json") })
    }
    val req = AppwriteClient.base("${AppwriteClient.ENDPOINT}/functions/auth-landavo/executions").post(
        body.toString().toRequestBody("application/json".toMediaType())
    ).build()
    val exec = AppwriteClient.execJson(req).jsonObject
    // A missing or non-numeric status becomes 0, which passes the >= 400 check below.
    val status = exec["responseStatusCode"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
    val raw = exec["responseBody"]?.jsonPrimitive?.content.orEmpty()
    // Parsing runs before the status check, so a non-JSON reply, including an empty one, reports
    // only its status code.
    val j = runCatching { AppwriteClient.json.parseToJsonElement(raw).jsonObject }.getOrElse {
        throw IOException("Respuesta no-JSON de auth ($status)")
    }
    // Example: status 401 with {"error":"bad code"} throws "bad code"; with neither key it throws
    // "Error 401".
    if (status >= 400) {
        throw IOException(j["error"]?.jsonPrimitive?.content
            ?: j["message"]?.jsonPrimitive?.content ?: "Error $status")
    }
    j
}
