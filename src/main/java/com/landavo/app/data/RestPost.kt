/*
 * Creates documents from a JSON object or array body and optionally upserts them. Each row is
 * handled in turn. When merging is requested and onConflict columns exist, the row's values for
 * those columns are looked up with equality filters. A hit is PATCHed and its response normalized;
 * otherwise the row is created. Results are returned in input order.
 */
package com.landavo.app.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** POST single o batch, con upsert opcional (Prefer merge-duplicates ⇒ onConflict=cols).
 *  Upsert: consulta filtros compuestos; update si hay doc, create si no.
 */
suspend fun AppwriteClient.restPost(path: String, bodyJson: String, extraPrefer: String?): List<JsonObject> =
    withContext(Dispatchers.IO) {
        val parsed = AppwriteClient.parsePath(path)
        val bodyEl = AppwriteClient.json.parseToJsonElement(bodyJson)
        // An array holding a non-object element throws from jsonObject, and a scalar body throws
        // IOException.
        val rows: List<JsonObject> = when (bodyEl) {
            is JsonArray -> bodyEl.map { it.jsonObject }
            is JsonObject -> listOf(bodyEl)
            else -> throw IOException("Cuerpo POST no-JSON-objeto")
        }
        // A merge-duplicates Prefer without onConflict sets this flag, but the check below also
        // needs cols, so those rows are still created.
        val wantMerge = parsed.onConflict != null || (extraPrefer?.contains("merge-duplicates") == true)
        val out = ArrayList<JsonObject>()
        for (r in rows) {
            val cols = parsed.onConflict
            if (wantMerge && cols != null) {
                val parts = cols.mapNotNull { c ->
                    val v = r[c]?.jsonPrimitive?.contentOrNull
                    if (v != null) AppwriteClient.Filter.Leaf(c, "eq", listOf(v)) else null
                }
                // Every conflict column must be present in the row and not JSON null. For example,
                // onConflict=[a,b] with a row lacking b gives 1 part against 2 columns, so the row
                // is created without a lookup.
                if (parts.size == cols.size) {
                    val qs = parts.mapNotNull { AppwriteClient.filterToQuery(it) }
                    // The limit is 1 and the offset 0, so only the first matching document is
                    // updated even if several match.
                    val existing = AppwriteClient.listDocs(parsed.table, qs, null, null, false, 1, 0)
                    if (existing.isNotEmpty()) {
                        val docId = existing.first()["id"]?.jsonPrimitive?.content!!
                        // The data is cleaned non-strictly, as in restPatch, and the whole row,
                        // conflict columns included, is sent as the update.
                        val data = AppwriteClient.cleanData(r, false)
                        val payload = buildJsonObject { put("data", data) }
                        val req = AppwriteClient.base("${AppwriteClient.docsUrl(parsed.table)}/$docId")
                            .patch(payload.toString().toRequestBody("application/json".toMediaType())).build()
                        out.add(AppwriteClient.normDoc(
                            AppwriteClient.execJson(req).jsonObject))
                        continue
                    }
                }
            }
            out.add(AppwriteClient.createDoc(parsed.table, r))
        }
        out
    }
