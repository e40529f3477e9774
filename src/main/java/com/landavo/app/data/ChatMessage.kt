/*
 * Holds one chat message as a serializable record and reads voice and attachment details out of
 * the JSON kept in its body. Each reader parses the body again on every call, with a null body
 * parsed as an empty string, and runCatching turns any parse or shape failure into a default value
 * instead of an exception.
 */
package com.landavo.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Mensaje del chat. body = contenido de texto o JSON de metadatos.
// audio_url = URL del audio de una nota de voz.
// read_by = lista de ids que ya leyeron el mensaje.
@Serializable
data class ChatMessage(
    val id: String,
    val sender_id: String,
    val receiver_id: String? = null,
    val group_id: String? = null,
    val kind: String,
    val body: String? = null,
    val audio_url: String? = null,
    val created_at: String,
    val delivered_at: String? = null,
    val read_at: String? = null,
    val read_by: List<String> = emptyList(),
    val pending: Boolean = false
) {
    // Duración de una nota de voz, leída del JSON del cuerpo ({"d":...}).
    fun voiceDurationSec(): Double = runCatching {
        // A body of {"d":3.5} gives 3.5; a missing key, a non-numeric value or a body that is not
        // an object gives 0.0.
        Json.parseToJsonElement(body ?: "").jsonObject["d"]?.jsonPrimitive?.doubleOrNull
    }.getOrNull() ?: 0.0

    // Nota de voz marcada como radio en el JSON del cuerpo ({"r":1}).
    fun isRadio(): Boolean = kind == "voice" && runCatching {
        // Only a value that reads as the integer 1 counts, so "r":true or "r":2 gives false; the
        // kind check comes first, so a non-voice message never has its body parsed.
        Json.parseToJsonElement(body ?: "").jsonObject["r"]?.jsonPrimitive?.intOrNull == 1
    }.getOrDefault(false)

    // Datos de un archivo adjunto, leídos del JSON del cuerpo (n/m/t/c/s).
    fun fileMeta(): FileMeta? = runCatching {
        // jsonObject throws on an array or bare value, which makes fileMeta return null rather
        // than a FileMeta filled with defaults.
        val o = Json.parseToJsonElement(body ?: "").jsonObject
        // Each missing field falls back on its own, so a body of {"n":"a.pdf"} still yields a
        // FileMeta with type "doc" and size 0, while a nested object in any field throws and
        // yields null.
        FileMeta(
            o["n"]?.jsonPrimitive?.content ?: "archivo",
            o["m"]?.jsonPrimitive?.content ?: "",
            o["t"]?.jsonPrimitive?.content ?: "doc",
            o["c"]?.jsonPrimitive?.content ?: "",
            o["s"]?.jsonPrimitive?.longOrNull ?: 0L
        )
    }.getOrNull()
}
