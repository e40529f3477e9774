// Stub server: the `auth-landavo` function (POST /v1/functions/auth-landavo/executions).
// Replaces the deployed auth function: accounts with PBKDF2 password hashes, profile documents in
// the `profiles` collection, session tokens, and the visitor counter in `stats` (document
// "visitors"). Actions: login, register, verify, change_password, change_username, bump_visitor.
package com.landavo.stubs.server

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AuthFunction(private val docs: Documents, private val tokens: Tokens, private val db: String = "landavo") {
    private class Account(var username: String, val profileId: String, var salt: ByteArray?, var hash: ByteArray?)
    private val accounts = HashMap<String, Account>()

    private fun hash(pw: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pw.toCharArray(), salt, 10_000, 256)).encoded

    private fun setPassword(a: Account, pw: String) {
        a.salt = ByteArray(16).also { SecureRandom().nextBytes(it) }; a.hash = hash(pw, a.salt!!)
    }

    private fun passwordOk(a: Account, pw: String?): Boolean =
        a.hash == null || (pw != null && MessageDigest.isEqual(hash(pw, a.salt!!), a.hash))

    private fun fail(msg: String) = buildJsonObject { put("ok", false); put("error", msg) }

    private fun validUser(u: String) = u.length in 3..32 && u.all { it in 'a'..'z' || it in '0'..'9' || it in "._-" }

    private fun profileDoc(a: Account): JsonObject? = runCatching { docs.get(db, "profiles", a.profileId) }.getOrNull()

    /** The account of a username; a profile document made without the function is taken over
     *  (with no password), and an account whose profile is gone is forgotten. */
    private fun account(u: String): Account? {
        accounts[u]?.let { a -> if (profileDoc(a) != null) return a; accounts.remove(u) }
        val doc = docs.find(db, "profiles") { (it["username"] as? JsonPrimitive)?.content == u }.firstOrNull() ?: return null
        return Account(u, (doc["\$id"] as JsonPrimitive).content, null, null).also { accounts[u] = it }
    }

    /** The profile as the app reads it: its fields plus "id". */
    private fun profileOut(doc: JsonObject): JsonObject =
        JsonObject(mapOf<String, JsonElement>("id" to doc["\$id"]!!) + doc.filterKeys { !it.startsWith("$") })

    private fun session(a: Account, doc: JsonObject, extra: Boolean? = null) = buildJsonObject {
        put("ok", true)
        put("profile", profileOut(doc))
        put("token", tokens.sign(buildJsonObject { put("sub", a.profileId); put("name", a.username) }))
        if (extra != null) put("created", extra)
    }

    /** Runs one execution body; returns the function's status code and JSON reply. */
    fun execute(body: String): Pair<Int, JsonObject> = synchronized(this) {
        val p = runCatching { stubJson.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return 400 to fail("cuerpo no válido")
        fun s(k: String) = (p[k] as? JsonPrimitive)?.content
        val token = s("token")
        if (token != null && tokens.verify(token) == null) return 401 to fail("Sesión no válida.")
        when (s("action")) {
            "bump_visitor" -> {
                val cur = runCatching { docs.get(db, "stats", "visitors") }.getOrNull()
                val n = ((cur?.get("value") as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong() ?: 0L) + 1
                val data = buildJsonObject { put("key", "visitors"); put("value", n) }
                if (cur == null) docs.create(db, "stats", "visitors", data, null) else docs.update(db, "stats", "visitors", data, null)
                200 to buildJsonObject { put("ok", true); put("value", n) }
            }
            "login", "register" -> {
                val u = s("username").orEmpty(); val pw = s("password")?.takeIf { it.isNotEmpty() }
                if (!validUser(u)) return 200 to fail("Usuario no válido.")
                val a = account(u)
                if (a == null) {
                    val now = nowTs()
                    val doc = docs.create(db, "profiles", "unique()", buildJsonObject {
                        put("username", u); put("display_name", s("display_name") ?: u); put("photo_url", "")
                        put("status_text", ""); put("pin_enabled", pw != null); put("hide_presence", false)
                        put("last_seen", now); put("created_at", now)
                    }, null)
                    val na = Account(u, (doc["\$id"] as JsonPrimitive).content, null, null)
                    if (pw != null) setPassword(na, pw)
                    accounts[u] = na
                    return 200 to session(na, doc, true)
                }
                if (s("action") == "register") return 200 to fail("Ese @usuario ya existe.")
                if (a.hash != null && pw == null) return 200 to buildJsonObject { put("ok", false); put("needs_password", true) }
                if (!passwordOk(a, pw)) return 200 to fail("Clave incorrecta.")
                200 to session(a, profileDoc(a)!!, false)
            }
            "verify" -> {
                val a = account(s("username").orEmpty()) ?: return 200 to fail("Usuario no encontrado.")
                if (a.hash == null || !passwordOk(a, s("password"))) return 200 to fail("Clave incorrecta.")
                200 to buildJsonObject { put("ok", true); put("profile", profileOut(profileDoc(a)!!)) }
            }
            "change_password" -> {
                val a = account(s("username").orEmpty()) ?: return 200 to fail("Usuario no encontrado.")
                val np = s("new_password").orEmpty()
                if (np.length < 4) return 200 to fail("La clave debe tener al menos 4 caracteres.")
                setPassword(a, np)
                val doc = docs.update(db, "profiles", a.profileId, buildJsonObject { put("pin_enabled", true) }, null)
                200 to buildJsonObject { put("ok", true); put("profile", profileOut(doc)) }
            }
            "change_username" -> {
                val a = account(s("username").orEmpty()) ?: return 200 to fail("Usuario no encontrado.")
                val nu = s("new_username").orEmpty()
                if (!validUser(nu)) return 200 to fail("Usuario no válido.")
                if (!passwordOk(a, s("password"))) return 200 to fail("Clave incorrecta.")
                if (nu != a.username && account(nu) != null) return 200 to fail("Ese @usuario ya existe.")
                accounts.remove(a.username); a.username = nu; accounts[nu] = a
                val doc = docs.update(db, "profiles", a.profileId, buildJsonObject { put("username", nu) }, null)
                200 to buildJsonObject { put("ok", true); put("profile", profileOut(doc)) }
            }
            else -> 400 to fail("acción desconocida")
        }
    }
}
