package com.landavo.app.data

import java.io.IOException
import java.text.Normalizer
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ---------------------------------------------------------------------------
//  Cliente de datos sobre la REST API de Appwrite. restGet/restPost/restPatch/
//  restDelete reciben rutas con query estilo PostgREST y las traducen a
//  queries de Appwrite.
// ---------------------------------------------------------------------------
object AppwriteClient {

    val ENDPOINT: String get() = System.getProperty("landavo.endpoint", "https://nyc.cloud.appwrite.io/v1")
    const val PROJECT_ID = ""
    const val DB_ID = "landavo"
    const val MEDIA_BUCKET = "media"
    const val VOICE_BUCKET = "media"
    val TOKEN_ENDPOINT_URL: String get() = System.getProperty("landavo.tokenEndpointUrl", "https://jwt-issuer.example")
    /** Relay HTTP al que se envían los avisos push y las peticiones de token de LiveKit. */
    val PUSH_CALL_URL: String get() = System.getProperty("landavo.pushCallUrl", "https://notify-relay.example")
    /** Id de la función Appwrite de autenticación. */
    const val AUTH_FUNCTION_ID = "auth-landavo"

    /** Columnas de perfil. */
    const val PROFILE_COLS = "id,username,display_name,photo_url,status_text,pin_enabled,hide_presence,last_seen,created_at"

    /** Columnas de mensaje para las previews de conversación. */
    const val MSG_PREVIEW_COLS = "id,sender_id,receiver_id,kind,body,created_at,delivered_at,read_at"

    /** Columnas de perfil sin photo_url. */
    const val PROFILE_COLS_LIGHT = "id,username,display_name,status_text,pin_enabled,hide_presence,last_seen,created_at"

    // =====================================================================
    //  PRIMITIVA REST + PARSEADOR de queries PostgREST
    // =====================================================================

    // ---- normalización de usuarios y texto ----
    // Quita los '@' iniciales, pasa a minúsculas y deja solo a-z, 0-9, '.',
    // '_' y '-'.
    fun normUser(u: String): String {
        var x = u.trim()
        while (x.startsWith("@")) x = x.drop(1)
        return x.lowercase().filter { c ->
            (c in 'a'..'z') || (c in '0'..'9') || c == '.' || c == '_' || c == '-'
        }
    }

    // Clave plegada para resolver usuarios: NFD, el reemplazo de plegado y
    // después normUser.
    fun foldUser(u: String): String =
        normUser(Normalizer.normalize(u, Normalizer.Form.NFD).replace("".toRegex(), ""))

    fun foldText(s: String?): String {
        if (s.isNullOrBlank()) return ""
        // Texto plegado para búsqueda: trim, NFD, reemplazo de plegado y minúsculas.
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
            .replace("".toRegex(), "").lowercase()
    }

    internal fun base(url: String) = Request.Builder()
        .url(url)
        .header("X-Appwrite-Project", PROJECT_ID)

    /** Decodifica un valor de query en UTF-8; si falla, lo devuelve tal cual. */
    private fun urlDecode(s: String): String = try {
        java.net.URLDecoder.decode(s, "UTF-8")
    } catch (e: Throwable) {
        s
    }

    // ---- AST de query: set de comandos PostgREST USADOS por el código ----
    internal sealed interface Filter {
        data class Leaf(val col: String, val op: String, val values: List<String>) : Filter
        data class And(val children: List<Filter>) : Filter
        data class Or(val children: List<Filter>) : Filter
    }

    internal data class ParsedPath(
        val table: String,
        val filters: List<Filter>,
        val select: List<String>?,
        val orderCol: String?,
        val orderDesc: Boolean,
        val limit: Int?,
        val offset: Int,
        val onConflict: List<String>?,
    )

    /** Divide por comas respetando paréntesis (para and()/(...) anidados). */
    private fun splitTop(s: String): List<String> {
        val out = ArrayList<String>(); var depth = 0; var start = 0
        for (i in s.indices) {
            when (s[i]) {
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) { out.add(s.substring(start, i)); start = i + 1 }
            }
        }
        out.add(s.substring(start))
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** Parsea un item lógico suelto ("col.op.val" | "and(...)" | "(...)") a Filter. */
    private fun parseLogicItem(item: String): Filter {
        val it = item.trim()
        if (it.startsWith("and(") && it.endsWith(")")) {
            return Filter.And(splitTop(it.substring(4, it.length - 1)).map { parseLogicItem(it) })
        }
        if (it.startsWith("or(") && it.endsWith(")")) {
            return Filter.Or(splitTop(it.substring(3, it.length - 1)).map { parseLogicItem(it) })
        }
        val d1 = it.indexOf('.'); require(d1 > 0) { "Filtro no reconocido: $it" }
        val col = it.substring(0, d1)
        val rest = it.substring(d1 + 1)
        val d2 = rest.indexOf('.'); require(d2 > 0) { "Filtro no reconocido: $it" }
        val op = rest.substring(0, d2)
        val rhs = rest.substring(d2 + 1)
        val values = if (op == "in") {
            rhs.removePrefix("(").removeSuffix(")").let {
                if (it.isBlank()) emptyList() else it.split(",").map { v -> v.trim() }
            }
        } else listOf(rhs)
        return Filter.Leaf(col, op, values)
    }

    /** En la tabla `stats` la columna "key" se renombra en todos los filtros. */
    private fun rewriteFilter(table: String, f: Filter): Filter = when {
        table == "stats" -> when (f) {
            is Filter.Leaf -> if (f.col == "key") f.copy(col = "\$id") else f
            is Filter.And -> Filter.And(f.children.map { rewriteFilter(table, it) })
            is Filter.Or -> Filter.Or(f.children.map { rewriteFilter(table, it) })
        }
        else -> f
    }

    internal fun parsePath(path: String): ParsedPath {
        val qIdx = path.indexOf('?')
        val rawPath = if (qIdx >= 0) path.substring(0, qIdx) else path
        val table = rawPath.removePrefix("/rest/v1/").trim(*charArrayOf())
        val query = if (qIdx >= 0) path.substring(qIdx + 1) else ""

        val topFilters = ArrayList<Filter>()
        var select: List<String>? = null
        var orderCol: String? = null
        var orderDesc = false
        var limit: Int? = null
        var offset = 0
        var onConflict: List<String>? = null

        if (query.isNotBlank()) {
            for (pair in query.split('&')) {
                if (pair.isBlank()) continue
                val eq = pair.indexOf('='); if (eq < 0) continue
                val key = pair.substring(0, eq)
                val rawVal = pair.substring(eq + 1)
                val value = urlDecode(rawVal)
                when (key) {
                    "select" -> select = value.split(",").map { it.trim() }
                        .filter { it.isNotEmpty() && it != "" }
                    "order" -> {
                        val first = value.split(",").first().trim()
                        var col = first
                        val lastDot = first.lastIndexOf('.')
                        if (lastDot > 0) {
                            col = first.substring(0, lastDot)
                            orderDesc = first.substring(lastDot + 1).equals("desc", true)
                        }
                        orderCol = col
                    }
                    "limit" -> limit = value.toIntOrNull()
                    "offset" -> offset = value.toIntOrNull() ?: 0
                    "on_conflict" -> onConflict = value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    "and" -> topFilters += parseLogicItem("and$value")
                    "or" -> topFilters += parseLogicItem("or$value")
                    else -> topFilters += parseLogicItem("$key.$value")
                }
            }
        }
        return ParsedPath(table, topFilters.map { rewriteFilter(table, it) }, select, orderCol, orderDesc, limit, offset, onConflict)
    }

    // ---- traducción a queries Appwrite (JSON de método) ----
    internal fun filterToQuery(f: Filter): JsonObject? = when (f) {
        is Filter.Leaf -> {
            val col = if (f.col == "id") "\$id" else f.col
            when (f.op) {
                "eq", "in" -> queryJson("equal", col, f.values)
                "neq" -> queryJson("notEqual", col, f.values)
                "gt" -> queryJson("greaterThan", col, f.values)
                "gte" -> queryJson("greaterThanEqual", col, f.values)
                "lt" -> queryJson("lessThan", col, f.values)
                "lte" -> queryJson("lessThanEqual", col, f.values)
                "contains" -> queryJson("contains", col, f.values)
                "is" -> when (f.values.firstOrNull()) {
                    "null" -> queryJson("isNull", col, null)
                    "true" -> queryJson("equal", col, listOf("true"))
                    "false" -> queryJson("equal", col, listOf("false"))
                    else -> null
                }
                else -> null
            }
        }
        is Filter.And -> {
            val kids = f.children.mapNotNull(::filterToQuery)
            when {
                kids.isEmpty() -> null
                kids.size == 1 -> kids[0]
                else -> buildJsonObject {
                    put("method", "and")
                    put("values", JsonArray(kids))
                }
            }
        }
        is Filter.Or -> {
            val kids = f.children.mapNotNull(::filterToQuery)
            when {
                kids.isEmpty() -> null
                kids.size == 1 -> kids[0]
                else -> buildJsonObject {
                    put("method", "or")
                    put("values", JsonArray(kids))
                }
            }
        }
    }

    private fun queryJson(method: String, attribute: String?, values: List<String>?): JsonObject =
        buildJsonObject {
            put("method", method)
            if (attribute != null) put("attribute", attribute)
            if (!values.isNullOrEmpty()) put("values", JsonArray(values.map(::JsonPrimitive)))
        }

    // =====================================================================
    //  EJECUCIÓN contra la REST API de Appwrite
    // =====================================================================

    // JSON keys que contienen JSON STRINGIFICADO y se guardan como string.
    private val JSON_STRING_FIELDS = setOf("read_by", "payload", "keys")

    internal val json = Json { ignoreUnknownKeys = true }

    // Timeouts explícitos de conexión y lectura.
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    internal fun docsUrl(table: String) =
        "$ENDPOINT/databases/$DB_ID/collections/$table/documents"

    /** Normaliza un documento de Appwrite: quita las claves `$...` internas y
     *  parsea los JSON_STRING_FIELDS. */
    internal fun normDoc(doc: JsonObject): JsonObject {
        // Copia el id del documento (si viene) antes de recorrer las demás claves.
        val idVal = doc["\$id"]?.jsonPrimitive?.content
        val m = LinkedHashMap<String, JsonElement>()
        if (idVal != null) m["id"] = JsonPrimitive(idVal)
        doc.forEach { (k, v0) ->
            if (k.startsWith("$")) return@forEach
            var v = v0
            if (k in JSON_STRING_FIELDS) {
                v = if (v == JsonNull) {
                    if (k == "read_by") JsonArray(emptyList()) else JsonObject(emptyMap())
                } else if (v is JsonPrimitive && v.isString) {
                    try { json.parseToJsonElement(v.content) } catch (e: Throwable) { v }
                } else v
            }
            m[k] = v
        }
        // read_by: si falta o es null, default [].
        if ((m["read_by"] == null || m["read_by"] == JsonNull) && (m.containsKey("read_by") || doc.containsKey("read_by"))) {
            m["read_by"] = JsonArray(emptyList())
        }
        return JsonObject(m)
    }

    /** Limpia un objeto para enviarlo a Appwrite: quita claves internas
     *  (`$...`) y stringifica los JSON_STRING_FIELDS. Si forCreate, también
     *  quita los nulls. */
    internal fun cleanData(obj: JsonObject, forCreate: Boolean): JsonObject {
        val m = LinkedHashMap<String, JsonElement>()
        obj.forEach { (k, v0) ->
            if (k == "id") return@forEach
            if (k.startsWith("$")) return@forEach
            if (forCreate && v0 == JsonNull) return@forEach
            var v = v0
            if (k in JSON_STRING_FIELDS && v !is JsonPrimitive) v = JsonPrimitive(v.toString())
            m[k] = v
        }
        return JsonObject(m)
    }

    internal fun execJson(req: Request): JsonElement = client.newCall(req).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            throw IOException("Appwrite ${resp.code}: ${body.take(200)}")
        }
        if (body.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(body)
    }

    internal fun listDocs(
        table: String,
        filterQueries: List<JsonObject>,
        select: List<String>?,
        orderCol: String?,
        orderDesc: Boolean,
        want: Int,
        startOffset: Int,
    ): List<JsonObject> {
        val results = ArrayList<JsonObject>()
        var cursorOffset = startOffset
        while (results.size < want) {
            val pageLimit = minOf(100, want - results.size)
            val queries = ArrayList<JsonObject>().apply {
                addAll(filterQueries)
                if (!select.isNullOrEmpty()) add(queryJson("select", null, select))
                if (orderCol != null) add(queryJson(if (orderDesc) "orderDesc" else "orderAsc", orderCol, null))
                add(buildJsonObject {
                    put("method", "limit")
                    put("values", JsonArray(listOf(JsonPrimitive(pageLimit))))
                })
                if (cursorOffset > 0) add(buildJsonObject {
                    put("method", "offset")
                    put("values", JsonArray(listOf(JsonPrimitive(cursorOffset))))
                })
            }
            val urlBuilder = docsUrl(table).toHttpUrl().newBuilder()
            for (q in queries) urlBuilder.addQueryParameter("queries[]", q.toString())
            // Un "Appwrite 400" con select se reintenta desde el principio sin select.
            val body = try {
                execJson(base(urlBuilder.build().toString()).get().build()).jsonObject
            } catch (e: java.io.IOException) {
                val msg = e.message ?: ""
                if (!select.isNullOrEmpty() && msg.contains("Appwrite 400")) {
                    return listDocs(table, filterQueries, null, orderCol, orderDesc, want, startOffset)
                }
                throw e
            }
            val docs = body["documents"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
            results += docs.map(::normDoc)
            if (docs.size < pageLimit) break
            cursorOffset += docs.size
        }
        return results
    }

    internal fun listFor(parsed: ParsedPath): List<JsonObject> {
        val filterQueries = parsed.filters.mapNotNull(::filterToQuery)
        val target = parsed.limit ?: 100_000
        val rows = listDocs(parsed.table, filterQueries, parsed.select, parsed.orderCol,
            parsed.orderDesc, target, parsed.offset)
        return if (parsed.limit == null && rows.size > 1000) rows.take(1000) else rows
    }

    suspend fun restGet(path: String): List<JsonObject> = withContext(Dispatchers.IO) {
        val parsed = parsePath(path)
        listFor(parsed)
    }

    /** IDs de los documentos que matchean un path tipo restGet (todas las
     *  páginas). */
    internal fun matchingIds(parsed: ParsedPath): List<String> {
        val q = parsed.filters.mapNotNull(::filterToQuery)
        return listDocs(parsed.table, q, listOf("created_at"), null, false, 100_000, 0)
            .mapNotNull { it["id"]?.jsonPrimitive?.content }
    }

    suspend fun restPatch(path: String, bodyJson: String): Boolean = withContext(Dispatchers.IO) {
        val parsed = parsePath(path)
        val patch = json.parseToJsonElement(bodyJson).jsonObject
        val data = cleanData(patch, forCreate = false)
        val docs = listFor(parsed)
        for (d in docs) {
            val docId = d["id"]?.jsonPrimitive?.content ?: continue
            execJson(base("${docsUrl(parsed.table)}/$docId")
                .patch(data.toString().toRequestBody("application/json".toMediaType())).build())
        }
        docs.isNotEmpty()
    }

    suspend fun patchDocument(table: String, id: String, bodyJson: String): Boolean {
        return withContext(Dispatchers.IO) {
            val patch = json.parseToJsonElement(bodyJson).jsonObject
            val data = cleanData(patch, forCreate = false)
            execJson(base("${docsUrl(table)}/$id")
                .patch(data.toString().toRequestBody("application/json".toMediaType())).build())
            true
        }
    }

    /** Crea uno o varios documentos. Con on_conflict, un 409 se da por bueno.
     *  `extraPrefer` se IGNORA. */
    suspend fun restPost(path: String, bodyJson: String, extraPrefer: String? = null): List<JsonObject> {
        return withContext(Dispatchers.IO) {
            val parsed = parsePath(path)
            val table = parsed.table
            val bodyEl = json.parseToJsonElement(bodyJson)

            if (bodyEl is JsonArray) {
                val rows = bodyEl.map { it.jsonObject }
                rows.mapNotNull { row ->
                    try {
                        createDoc(table, row)
                    } catch (e: Throwable) {
                        // Con on_conflict, un 409 (el doc ya existe) se omite.
                        val msg = e.message ?: ""
                        if (msg.startsWith("Appwrite 409") && parsed.onConflict != null) null else throw e
                    }
                }
            } else {
                try {
                    listOf(createDoc(table, bodyEl.jsonObject))
                } catch (e: Throwable) {
                    val msg = e.message ?: ""
                    if (msg.startsWith("Appwrite 409") && parsed.onConflict != null) emptyList() else throw e
                }
            }
        }
    }

    /** Tablas a las que createDoc añade created_at si falta. */
    private val CREATED_AT_TABLES = setOf("profiles", "contacts", "messages", "groups", "group_members", "group_messages", "statuses", "call_signals", "push_subscriptions", "feedback")

    private fun nowIso(): String =
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }.format(System.currentTimeMillis())

    internal fun createDoc(table: String, obj: JsonObject): JsonObject {
        // Si el objeto trae un id válido (1–36 caracteres, alfanuméricos, '.',
        // '-' o '_', empezando por alfanumérico) se usa como documentId.
        val givenId = (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val docIdEligible = givenId != null && givenId.length in 1..36 &&
            givenId.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' } &&
            givenId.first().let { it.isLetterOrDigit() }
        val docId = if (docIdEligible) givenId!! else "unique()"
        val dataBase = cleanData(obj, forCreate = true)
        // Añade created_at (y joined_at en group_members) si falta.
        val data = if (table in CREATED_AT_TABLES && "created_at" !in dataBase) {
            val m = dataBase.toMutableMap()
            m["created_at"] = JsonPrimitive(nowIso())
            if (table == "group_members" && "joined_at" !in m) m["joined_at"] = JsonPrimitive(nowIso())
            JsonObject(m)
        } else dataBase
        val payload = buildJsonObject {
            put("documentId", docId)
            put("data", data)
        }
        val req = base(docsUrl(table))
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return normDoc(execJson(req).jsonObject)
    }

    suspend fun restDelete(path: String): Boolean {
        return withContext(Dispatchers.IO) {
            val parsed = parsePath(path)
            val docs = listFor(parsed)
            for (d in docs) {
                val docId = d["id"]?.jsonPrimitive?.content ?: continue
                execJson(base("${docsUrl(parsed.table)}/$docId").delete().build())
            }
            true
        }
    }

    // =====================================================================
    //  AUTENTICACIÓN: ejecución de la Function de auth.
    // =====================================================================

    private suspend fun authRaw(payload: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        // Ejecución síncrona de la Function: el payload viaja como `body`.
        val fnCall = buildJsonObject {
            put("body", payload.toString())
            put("path", "/")
            put("method", "POST")
            put("async", false)
        }
        val execReq = base("$ENDPOINT/functions/$AUTH_FUNCTION_ID/executions")
            .header("content-type", "application/json")
            .post(fnCall.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val element: JsonElement = try {
            execJson(execReq)
        } catch (e: java.io.IOException) {
            val msg = e.message ?: "auth"
            // Causas comunes se traducen a códigos concretos; el resto es server_error.
            val code = when {
                "user_more_factors_required" in msg -> "pin_required"
                "user_session_already_exists" in msg -> "session_exists"
                "device_identity_unavailable" in msg -> "device_identity"
                "device_identity_denied" in msg -> "device_denied"
                "device_not_bound" in msg -> "relogin_required"
                "jwt" in msg.lowercase() || "401" in msg -> "reauth_required"
                else -> "server_error"
            }
            return@withContext buildJsonObject { put("ok", false); put("error", code) }
        }
        val execObj = element.jsonObject
        val statusCode = execObj["responseStatusCode"]?.jsonPrimitive?.longOrNull ?: 0
        // La función responde en `responseBody` (string JSON); fuera de 2xx se
        // devuelve un error http_<código>.
        return@withContext if (statusCode !in 200..299) {
            buildJsonObject {
                put("ok", false)
                put("error", if (statusCode == 0L) "server_error" else "http_$statusCode")
            }
        } else {
            val rb = execObj["responseBody"]?.jsonPrimitive?.content.orEmpty()
            try {
                json.parseToJsonElement(rb).jsonObject
            } catch (ex: Throwable) {
                buildJsonObject { put("ok", false); put("missing", false); put("error", "server_error") }
            }
        }
    }

    /** Entrada pública de auth: `action` más los parámetros, enviados a authRaw. */
    suspend fun auth(action: String, params: Map<String, String>): JsonObject {
        val payload = buildJsonObject {
            put("action", action)
            for ((k, v) in params) put(k, v)
        }
        return authRaw(payload)
    }


    suspend fun livekitToken(meUser: String, peerUser: String): JsonObject =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("action", "livekit_token")
                put("me", meUser)
                put("peer", peerUser)
            }
            val req = base("$PUSH_CALL_URL/livekit")
                .header("content-type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return@withContext buildJsonObject {
                    put("ok", false)
                    put("error", if (resp.code == 503) "livekit_not_configured" else "livekit_token_failed")
                }
                json.parseToJsonElement(text).jsonObject
            }
        }

    /** Aviso push de llamada entrante. */
    suspend fun notifyCallPush(meUser: String, peerUser: String, video: Boolean): Boolean =
        notifyPush { put("from_user", meUser); put("peer", peerUser); put("type", "call"); put("video", video) }

    /** Aviso push de mensaje: `kind`, `body` (≤90 caracteres) y, si vienen,
     *  `peer_id` y `msg_id`. */
    suspend fun notifyMsgPush(
        meUser: String, peerUser: String, kind: String, body: String?,
        peerId: String? = null, msgId: String? = null,
    ): Boolean =
        notifyPush {
            put("from_user", meUser); put("peer", peerUser); put("type", "msg")
            put("kind", kind); put("body", (body ?: "").take(90))
            if (!peerId.isNullOrBlank()) put("peer_id", peerId)
            if (!msgId.isNullOrBlank()) put("msg_id", msgId)
        }

    private suspend fun notifyPush(build: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject(build)
            val req = base("$PUSH_CALL_URL/call")
                .header("content-type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().close()
            true
        }

    /** RPC numérico. Solo admite bump_visitor, que se envía como action a
     *  authRaw; devuelve `value` como Long, o null si no aplica o falla. */
    suspend fun rpcNumber(fn: String): Long? {
        if (fn != "bump_visitor") return null
        return runCatching {
            val res = authRaw(buildJsonObject { put("action", "bump_visitor") })
            res["value"]?.jsonPrimitive?.longOrNull
        }.getOrNull()
    }

    /** Devuelve la URL si empieza por data: o https:; si no, "". */
    fun safeUrl(u: String?): String =
        if (u.isNullOrBlank()) "" else when {
            u.startsWith("data:", true) -> u
            u.startsWith("https:", true) -> u
            else -> ""
        }

    /** Id corto (8 chars a-z0-9) para filename de Storage. */
    fun rand8(): String {
        val r = Random()
        return buildList(8) { repeat(8) { add("abcdefghijklmnopqrstuvwxyz0123456789"[r.nextInt(36)]) } }
            .joinToString("")
    }

    /** URL de vista de un archivo del bucket de media. */
    fun mediaViewUrl(fileId: String): String =
        "$ENDPOINT/storage/buckets/$MEDIA_BUCKET/files/$fileId/view?project=YOUR_PROJECT_ID"

    /** Sube un blob al bucket de media vía multipart y devuelve su URL de vista. */
    suspend fun uploadStorage(bucket: String, path: String, bytes: ByteArray, contentType: String): String =
        withContext(Dispatchers.IO) {
            val filename = path.substringAfterLast('/').ifBlank { path }
            val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileId", "unique()")
                .addFormDataPart(
                    "file", filename,
                    bytes.toRequestBody(contentType.toMediaType()),
                )
                .build()
            val req = base("$ENDPOINT/storage/buckets/$MEDIA_BUCKET/files").post(mp).build()
            val fileId = execJson(req).jsonObject["\$id"]?.jsonPrimitive?.content
                ?: error("Appwrite upload sin \$id")
            mediaViewUrl(fileId)
        }

    // ---- shims de URL pública de Storage ----
    fun publicUrl(bucket: String, path: String): String = mediaViewUrl(path)

    /** Para URLs de archivos del bucket de media devuelve la URL de preview
     *  con el ancho pedido; cualquier otra URL se devuelve intacta. */
    fun imageRenderUrl(url: String, width: Int): String {
        val marker = "/storage/buckets/$MEDIA_BUCKET/files/"
        val i = url.indexOf(marker)
        if (i >= 0) {
            val fileId = url.substring(i + marker.length).substringBefore('/').substringBefore('?')
            if (fileId.isNotBlank()) {
                return "$ENDPOINT/storage/buckets/$MEDIA_BUCKET/files/$fileId/preview" +
                    "?width=$width&quality=75&project=YOUR_PROJECT_ID"
            }
        }
        return url
    }

}
