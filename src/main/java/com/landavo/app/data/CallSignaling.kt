/*
 * Sends, polls and deletes call signals stored as rows of the call_signals table, using
 * AppwriteClient REST calls. Every failure is swallowed: sendSignal returns false, fetchSignals
 * returns an empty list, and deleteSignal does nothing. fetchSignals takes a lower time bound in
 * the UTC ISO form that isoAgo produces, and returns rows oldest first.
 */
package com.landavo.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Call signaling through the REST table `call_signals`.
 */
object CallSignaling {
    /**
     * Field names match the table's column names, so each row maps directly onto this class.
     */
    data class CallSignal(
        val id: String,
        val from_user: String,
        val to_user: String,
        val type: String,
        val payload: JsonObject,
        val created_at: String,
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * URL-encodes user ids and timestamps so characters such as '+' or ':' survive inside the
     * eq./gt. filter query strings.
     */
    private fun queryValue(value: String): String =
        java.net.URLEncoder.encode(value, "UTF-8")

    suspend fun sendSignal(fromUser: String, toUser: String, type: String, payloadJson: String): Boolean {
        return try {
            // payloadJson is already serialized JSON, so it is inlined as is.
            if (toUser == "ecobot" || toUser == "novedades") return false
            // Only the string fields are quoted through ChatRepository.jsonString. payloadJson is
            // spliced in raw, so it must already be a valid JSON value or the body is malformed.
            val body =
                "{" +
                    "\"from_user\":${ChatRepository.jsonString(fromUser)}," +
                    "\"to_user\":${ChatRepository.jsonString(toUser)}," +
                    "\"type\":${ChatRepository.jsonString(type)}," +
                    "\"payload\":$payloadJson" +
                    "}"
            AppwriteClient.restPost("/rest/v1/call_signals", body)
            // Any call that returns without throwing counts as success, because the response is
            // never inspected.
            true
        } catch (t: Throwable) {
            false
        }
    }

    suspend fun fetchSignals(toUser: String, sinceIso: String): List<CallSignal> {
        val rows = try {
            // Returns only rows strictly newer than sinceIso, capped at 50 per call.
            AppwriteClient.restGet(
                "/rest/v1/call_signals?to_user=eq.${queryValue(toUser)}" +
                    "&created_at=gt.${queryValue(sinceIso)}" +
                    "&select=id,from_user,to_user,type,payload,created_at" +
                    "&order=created_at.asc&limit=50",
            )
        } catch (t: Throwable) {
            emptyList()
        }
        return rows.mapNotNull { obj ->
            try {
                CallSignal(
                    id = obj["id"]?.jsonPrimitive?.content ?: return@mapNotNull null,
                    from_user = obj["from_user"]?.jsonPrimitive?.content ?: "",
                    to_user = obj["to_user"]?.jsonPrimitive?.content ?: "",
                    type = obj["type"]?.jsonPrimitive?.content ?: "",
                    payload = obj["payload"]?.jsonObject ?: JsonObject(mapOf()),
                    created_at = obj["created_at"]?.jsonPrimitive?.content ?: "",
                )
            } catch (t: Throwable) {
                null
            }
        }
    }

    suspend fun deleteSignal(id: String) {
        try {
            AppwriteClient.restDelete("/rest/v1/call_signals?id=eq.${queryValue(id)}")
        } catch (t: Throwable) {
            // ignore
        }
    }

    /**
     * For example, seconds = 30 at 12:00:00.000 UTC gives "…T11:59:30.000Z".
     */
    fun isoAgo(seconds: Long): String {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return sdf.format(java.util.Date(System.currentTimeMillis() - seconds * 1000))
    }
}
