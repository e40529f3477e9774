// Stub server: the app's side services. Replaces the notify relay (/notify/call, /notify/livekit),
// the push worker (/push-worker), the push relay that registers FCM tokens (/push-relay), the
// call-token issuer (/call-tokens) and the JWT issuer (/jwt). Pushes are recorded for tests; for a
// notify relay push the data that Firebase would deliver to each of the receiver's registered
// tokens is kept with it (the hand-over to the device is the test's or run's).
package com.landavo.stubs.server

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** HS256 JWTs signed with a key made for each server. */
class Tokens {
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun mac(s: String): String =
        b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(s.toByteArray()))

    fun sign(claims: JsonObject): String {
        val now = System.currentTimeMillis() / 1000
        val body = JsonObject(claims + mapOf("iat" to JsonPrimitive(now), "exp" to JsonPrimitive(now + 3600)))
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(body.toString().toByteArray())
        return head + "." + mac(head)
    }

    /** The claims of a token signed here and not expired, or null. */
    fun verify(token: String): JsonObject? {
        val p = token.split('.'); if (p.size != 3 || mac(p[0] + "." + p[1]) != p[2]) return null
        val claims = runCatching { stubJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(p[1]))).jsonObject }.getOrNull()
        val exp = (claims?.get("exp") as? JsonPrimitive)?.content?.toLongOrNull() ?: return null
        return claims.takeIf { exp > System.currentTimeMillis() / 1000 }
    }
}

/** One push the app asked for: the service it went to, the request body, how many registered
 *  tokens of the target user it reached, and the data delivered to each of them, by token. */
data class Push(val service: String, val body: JsonObject, val sent: Int,
                val delivered: Map<String, Map<String, String>> = emptyMap())

class Relays(private val tokens: Tokens, private val docs: Documents) {
    private val pushes = ArrayList<Push>()
    private val pushTokens = LinkedHashMap<String, LinkedHashSet<String>>()

    fun pushes(): List<Push> = synchronized(this) { pushes.toList() }
    fun pushTokens(): Map<String, Set<String>> = synchronized(this) { pushTokens.mapValues { it.value.toSet() } }

    private fun str(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }

    private fun bad(msg: String): Pair<Int, JsonObject> = 400 to buildJsonObject { put("ok", false); put("error", msg) }

    /** What the receiver gets for a push that the sender "from_user" posted: the sender as "peer",
     *  "from_user" and "peer_id" (its profile id), its display name as "title", the rest as posted. */
    private fun delivery(body: JsonObject): Map<String, String> {
        val from = str(body, "from_user").orEmpty()
        val profile = docs.find("landavo", "profiles") { str(it, "username") == from }.firstOrNull()
        return buildMap {
            for (k in listOf("type", "kind", "body", "msg_id", "video")) str(body, k)?.let { put(k, it) }
            put("from_user", from); put("peer", from)
            profile?.let { str(it, "\$id") }?.let { put("peer_id", it) }
            put("title", profile?.let { str(it, "display_name") } ?: "@$from")
        }
    }

    /** Records a push for the user named in "peer" (or "to"); sent = that user's registered tokens. */
    private fun record(service: String, body: JsonObject): Pair<Int, JsonObject> = synchronized(this) {
        val target = str(body, "peer") ?: str(body, "to") ?: return bad("peer requerido")
        val targetTokens = pushTokens[target].orEmpty()
        val sent = targetTokens.size
        val delivered = if (service == "notify") delivery(body).let { data -> targetTokens.associateWith { data } } else emptyMap()
        pushes += Push(service, body, sent, delivered)
        200 to buildJsonObject { put("ok", true); put("sent", sent) }
    }

    /** LiveKit-style access token for the room of the pair me/peer. */
    private fun callToken(body: JsonObject): Pair<Int, JsonObject> {
        val me = str(body, "me"); val peer = str(body, "peer")
        if (me == null || peer == null) return bad("me y peer requeridos")
        val room = listOf(me, peer).sorted().joinToString("__")
        val token = tokens.sign(buildJsonObject {
            put("sub", me); put("name", me)
            put("video", buildJsonObject { put("room", room); put("roomJoin", true); put("canPublish", true); put("canSubscribe", true) })
        })
        return 200 to buildJsonObject { put("ok", true); put("token", token); put("room", room); put("identity", me) }
    }

    /** /notify/{call|livekit} */
    fun notify(sub: String?, body: JsonObject): Pair<Int, JsonObject>? = when (sub) {
        "call" -> record("notify", body)
        "livekit" -> callToken(body)
        else -> null
    }

    fun pushWorker(body: JsonObject) = record("push-worker", body)

    fun callTokens(body: JsonObject) = callToken(body)

    /** /push-relay: {"action":"register","peer":user,"token":fcmToken}. */
    fun pushRelay(body: JsonObject): Pair<Int, JsonObject> {
        if (str(body, "action") != "register") return bad("acción no soportada")
        val peer = str(body, "peer"); val token = str(body, "token")
        if (peer == null || token == null) return bad("peer y token requeridos")
        synchronized(this) {
            pushTokens.values.forEach { it.remove(token) }
            pushTokens.getOrPut(peer) { LinkedHashSet() }.add(token)
        }
        return 200 to buildJsonObject { put("ok", true) }
    }

    /** /jwt: POST claims -> {"jwt":..}; GET ?jwt=.. -> the claims of a valid token, else 401. */
    fun jwt(method: String, body: JsonObject?, query: String?): Pair<Int, JsonElement> =
        if (method == "GET") {
            val claims = query?.let { tokens.verify(it) }
            if (claims == null) 401 to buildJsonObject { put("ok", false); put("error", "token no válido") }
            else 200 to buildJsonObject { put("ok", true); put("claims", claims) }
        } else {
            200 to buildJsonObject { put("jwt", tokens.sign(body ?: JsonObject(emptyMap()))) }
        }
}
