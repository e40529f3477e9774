/*
 * Applies a partial update to every document that matches a REST-style path filter. The path gives
 * the table and filters, and the body is cleaned in non-strict mode once. Ids come straight from a
 * lone id=eq filter or from a matchingIds lookup, then each id gets its own PATCH with the data
 * wrapped under "data".
 */
package com.landavo.app.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** PATCH: aplica el subconjunto de data a cada documento que cumpla el filtro.
 *  data se limpia en modo no estricto. */
suspend fun AppwriteClient.restPatch(path: String, bodyJson: String): Boolean = withContext(Dispatchers.IO) {
    val parsed = AppwriteClient.parsePath(path)
    val data = AppwriteClient.cleanData(
        AppwriteClient.json.parseToJsonElement(bodyJson).jsonObject, false
    )
    // Caso típico: filtro único id=eq → 1 doc directo.
    val singleId = (parsed.filters.singleOrNull() as? AppwriteClient.Filter.Leaf)
        ?.takeIf { it.col == "id" && it.op == "eq" }?.values?.singleOrNull()
    // For example, a filter of id=eq.abc yields "abc" with no lookup query. Any other filter
    // shape, or an eq with several values, goes through matchingIds, and an empty result sends no
    // request.
    val ids = if (singleId != null) listOf(singleId) else AppwriteClient.matchingIds(parsed)
    for (id in ids) {
        val payload = buildJsonObject { put("data", data) }
        // The id is URL-encoded so that reserved characters stay inside a single path segment.
        val req = AppwriteClient.base("${AppwriteClient.docsUrl(parsed.table)}/${
            URLEncoder.encode(id, "UTF-8")}")
            .patch(payload.toString().toRequestBody("application/json".toMediaType())).build()
        AppwriteClient.execJson(req)
    }
    true
}
