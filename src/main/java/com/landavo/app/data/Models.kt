/*
 * Classifies a message as a radio-style voice message by reading one integer flag from its JSON
 * body.
 */
package com.landavo.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** True for a voice message whose JSON body carries r=1; any body that fails to parse counts as false. */
fun isRadioKindBody(
    kind: String?,
    body: String?,
): Boolean {
    if (kind != "voice") return false
    return runCatching {
        // A null body is parsed as an empty string and throws, and a non-object body throws at
        // jsonObject; runCatching turns either case into false.
        Json.parseToJsonElement(body ?: "").jsonObject["r"]?.jsonPrimitive?.intOrNull == 1
    }.getOrDefault(false)
}
