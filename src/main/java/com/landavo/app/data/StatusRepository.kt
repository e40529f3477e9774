/*
 * Reads, creates and deletes status rows through REST calls, and carries an optional song inside
 * the stored body text behind a marker. encodeBody appends the song as hand-built JSON after the
 * marker, and parseBody splits it off again. decodeRow runs parseBody on each row so that
 * EcoStatus.body holds only the visible text. listStatuses asks for unexpired rows only.
 * createStatus posts a one-day status and, when the server returns no usable row, builds the
 * result locally.
 */
package com.landavo.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Statuses (24h stories). Only rows whose `expires_at` lies in the future are
 * requested on read.
 *
 * A selected song rides along in the status `body` after a private
 * `[[ECOMETA:{...}]]` marker. Stored as either a built-in tone id
 * ({ "t": "t", "id": "<tone-id>" }) or an uploaded clip
 * ({ "t": "u", "n": "<name>", "d": "<dataUrl>" }).
 */
object StatusRepository {

    /** Song attached to a status: a built-in tone or an uploaded clip. */
    data class StatusMusic(
        val type: String,      // "tone" | "upload"
        val id: String? = null,
        val name: String? = null,
        val dataUrl: String? = null,
    )

    /** Status row as stored; `body` holds the visible text with the song marker stripped. */
    data class EcoStatus(
        val id: String,
        val user_id: String,
        val kind: String,
        val body: String? = null,
        val image_url: String? = null,
        val bg_color: String? = null,
        val created_at: String,
        val expires_at: String,
        val music: StatusMusic? = null,
    ) {
        /**
         * A null body reads as an empty string, so callers never handle null text.
         */
        fun text(): String = body ?: ""
        /** ms remaining until expiry (negative once expired). */
        fun remainingMs(): Long = ChatRepository.parseIso(expires_at) - System.currentTimeMillis()
    }

    /**
     * Unknown keys are ignored, so extra fields in marker JSON or rows do not make parsing fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The marker starts with a newline, so the song data sits after the visible text.
     */
    private const val META_MARKER = "\n[[ECOMETA:"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the lifetime added to now when a status is created.
     */
    const val DAY_MS = 24L * 60 * 60 * 1000

    // ── Status photo optimization ──────────────
    const val STATUS_PHOTO_MAX_PX = 720
    const val STATUS_MAX_MUSIC_BYTES = 3_500_000L // ~3.5MB cap
    val COLORS = listOf(
        "#22c55e", "#0ea5e9", "#a855f7", "#ec4899",
        "#ef4444", "#f59e0b", "#111827", "#0d9488",
    )

    // ── ECOMETA song marker ──
    fun encodeBody(text: String, music: StatusMusic?): String {
        // Without music the body is the plain text, so parseBody finds no marker and returns no
        // song.
        if (music == null) return text
        // An upload stores its name (defaulting to "Audio") and its data URL; any other type is
        // stored as a tone id, with an empty string when the id is null.
        val meta = if (music.type == "upload") {
            // No ']' in the name so the closing ']]' token is not confused.
            "{\"t\":\"u\"," +
                "\"n\":${ChatRepository.jsonString((music.name ?: "Audio").replace("]", ""))}," +
                "\"d\":${ChatRepository.jsonString(music.dataUrl ?: "")}}"
        } else {
            "{\"t\":\"t\",\"id\":${ChatRepository.jsonString(music.id ?: "")}}"
        }
        // For example, text "Hi" with tone id "x" becomes "Hi\n[[ECOMETA:{"t":"t","id":"x"}]]".
        return "$text$META_MARKER${meta}]]"
    }

    fun parseBody(raw: String?): Pair<String, StatusMusic?> {
        val whole = raw ?: ""
        // Only the last marker counts, so marker-like text typed earlier in the status stays
        // visible.
        val i = whole.lastIndexOf(META_MARKER)
        if (i < 0) return whole to null
        return runCatching {
            // If no closing "]]" follows, lastIndexOf gives -1 and substring throws. The getOrElse
            // below then returns the whole body with no song.
            val jsonText = whole.substring(i + META_MARKER.length, whole.lastIndexOf("]]"))
            val o = json.parseToJsonElement(jsonText).jsonObject
            // Only "u" means an upload; a missing or different "t" is read as a tone.
            val music = if (o["t"]?.jsonPrimitive?.content == "u") {
                StatusMusic("upload", name = o["n"]?.jsonPrimitive?.content,
                    dataUrl = o["d"]?.jsonPrimitive?.content)
            } else {
                StatusMusic("tone", id = o["id"]?.jsonPrimitive?.content)
            }
            // trimEnd removes whitespace left before the marker.
            whole.substring(0, i).trimEnd() to music
        }.getOrElse { whole to null }
    }

    /**
     * A missing id returns null straight from decodeRow, and any thrown error also yields null.
     * Other missing fields get defaults such as kind "text" or an empty timestamp.
     */
    private fun decodeRow(o: JsonObject): EcoStatus? = runCatching {
        val rawBody = o["body"]?.jsonPrimitive?.content
        val (visiblePart, music) = parseBody(rawBody)
        EcoStatus(
            id = o["id"]?.jsonPrimitive?.content ?: return null,
            user_id = o["user_id"]?.jsonPrimitive?.content ?: "",
            kind = o["kind"]?.jsonPrimitive?.content ?: "text",
            body = visiblePart,
            image_url = o["image_url"]?.jsonPrimitive?.content,
            bg_color = o["bg_color"]?.jsonPrimitive?.content,
            created_at = o["created_at"]?.jsonPrimitive?.content ?: "",
            expires_at = o["expires_at"]?.jsonPrimitive?.content ?: "",
            music = music,
        )
    }.getOrNull()

    /** All currently-live statuses, newest first (limit 100). */
    suspend fun listStatuses(): List<EcoStatus> {
        // The current ISO time feeds the gt filter, so already expired rows are never fetched.
        val now = ChatRepository.nowIso()
        val rows = AppwriteClient.restGet(
            "/rest/v1/statuses?expires_at=gt.$now" +
                "&select=id,user_id,kind,body,image_url,bg_color,created_at,expires_at" +
                "&order=created_at.desc&limit=100"
        )
        // Rows that cannot be decoded are dropped instead of failing the whole list.
        return rows.mapNotNull { decodeRow(it) }
    }

    suspend fun createStatus(
        userId: String,
        kind: String,
        text: String,
        bgColor: String?,
        imageUrl: String?,
        music: StatusMusic?,
    ): EcoStatus {
        val expires = ChatRepository.nowIsoShifted(DAY_MS)
        val body = buildString {
            append("{")
            append("\"user_id\":${ChatRepository.jsonString(userId)},")
            append("\"kind\":${ChatRepository.jsonString(kind)},")
            append("\"body\":${ChatRepository.jsonString(encodeBody(text, music))},")
            // A null imageUrl is written as the JSON literal null.
            append(
                "\"image_url\":${imageUrl?.let { ChatRepository.jsonString(it) } ?: "null"},"
            )
            append("\"bg_color\":${ChatRepository.jsonString(bgColor)},")
            append("\"expires_at\":${ChatRepository.jsonString(expires)}")
            append("}")
        }
        val rows = AppwriteClient.restPost("/rest/v1/statuses", body)
        // The first returned row is decoded. If there is none, or it fails to decode, a local
        // status is built with an empty id, the plain text and the chosen music.
        return rows.firstOrNull()?.let { decodeRow(it) } ?: EcoStatus(
            id = "", user_id = userId, kind = kind, body = text, image_url = imageUrl,
            bg_color = bgColor, created_at = ChatRepository.nowIso(),
            expires_at = expires, music = music,
        )
    }

    suspend fun deleteStatus(statusId: String) {
        AppwriteClient.restDelete("/rest/v1/statuses?id=eq.$statusId")
    }
}
