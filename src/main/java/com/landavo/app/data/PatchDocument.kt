/*
 * Applies a partial update to one row: it parses the caller's JSON object, passes it through
 * cleanData, wraps it under "data" and sends a PATCH.
 */
package com.landavo.app.data

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * PATCH {docsUrl(table)}/{id}
 * body: { "data": {...} } — update parcial.
 */
suspend fun patchDocument(bodyJson: String, table: String, id: String): Boolean = withContext(Dispatchers.IO) {
    val data = AppwriteClient.json.parseToJsonElement(bodyJson).jsonObject
    val cleaned = AppwriteClient.cleanData(data, false)
    val body = buildJsonObject { put("data", cleaned) }
    // The id is URL-encoded so characters such as '/' or '?' cannot alter the request path.
    val req = AppwriteClient.base("${AppwriteClient.docsUrl(table)}/${URLEncoder.encode(id, "UTF-8")}")
        .patch(body.toString().toRequestBody("application/json".toMediaType())).build()
    AppwriteClient.execJson(req)
    // Failures surface as exceptions from parsing or execJson, so true is the only value returned.
    true
}
