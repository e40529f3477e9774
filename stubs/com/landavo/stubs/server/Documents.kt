// Stub server: in-memory document store with Appwrite's JSON queries. Replaces the Appwrite
// Databases service (/v1/databases/{db}/collections/{col}/documents...). Any collection is stored
// as it comes; queries work on any field and on $id/$createdAt/$updatedAt/$sequence.
package com.landavo.stubs.server

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/** An Appwrite-style error: answered as {"message","code","type","version"}. */
class ApiError(val code: Int, val type: String, override val message: String) : Exception(message)

internal val stubJson = Json { ignoreUnknownKeys = true }

private val TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").withZone(ZoneOffset.UTC)
internal fun nowTs(): String = TS.format(Instant.now())

private val rnd = SecureRandom()

/** Like ID.unique(): 13 hex digits of time plus 7 random hex digits. */
internal fun uniqueId(): String {
    val t = System.currentTimeMillis() * 1000 + (System.nanoTime() / 1000) % 1000
    val r = (0 until 7).joinToString("") { "0123456789abcdef"[rnd.nextInt(16)].toString() }
    return t.toString(16).padStart(13, '0').takeLast(13) + r
}

/** Resolves "unique()" and checks a custom id the way Appwrite does. */
internal fun checkId(param: String, given: String?): String {
    if (given == null || given == "unique()") return uniqueId()
    val ok = given.length in 1..36 && given[0].isLetterOrDigit() && given[0].code < 128 &&
        given.all { (it.isLetterOrDigit() && it.code < 128) || it == '.' || it == '-' || it == '_' }
    if (!ok) throw ApiError(400, "general_argument_invalid", "Invalid `$param` param: Parameter must contain at most 36 chars. " +
        "Valid chars are a-z, A-Z, 0-9, period, hyphen, and underscore. Can't start with a special char")
    return given
}

/** One parsed query: {"method":..,"attribute":..,"values":[..]} (and/or carry nested queries). */
internal class Query(val method: String, val attribute: String?, val values: List<JsonElement>) {
    val nested: List<Query> by lazy { values.map { parseQuery(it) } }
}

internal fun parseQuery(el: JsonElement): Query {
    val o = try {
        if (el is JsonPrimitive && el.isString) stubJson.parseToJsonElement(el.content).jsonObject else el.jsonObject
    } catch (e: Exception) {
        throw ApiError(400, "general_query_invalid", "Invalid query: Syntax error")
    }
    val method = (o["method"] as? JsonPrimitive)?.content
        ?: throw ApiError(400, "general_query_invalid", "Invalid query: Method not found")
    val attr = (o["attribute"] as? JsonPrimitive)?.content
    val values = (o["values"] as? JsonArray)?.toList() ?: emptyList()
    return Query(method, attr, values)
}

class Documents(private val onChange: (db: String, col: String, action: String, doc: JsonObject) -> Unit) {
    private val cols = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private var seq = 0L

    /**
     * A collection is made empty the first time it is named, unlike Appwrite, which answers a 404
     * error for a database or collection that was never created.
     */
    private fun col(db: String, col: String) = cols.getOrPut("$db/$col") { LinkedHashMap() }

    private fun notFound(): Nothing =
        throw ApiError(404, "document_not_found", "Document with the requested ID could not be found.")

    private fun build(db: String, col: String, id: String, seqNo: Long, created: String,
                      perms: JsonElement, data: Map<String, JsonElement>, updated: String = nowTs()): JsonObject {
        val m = LinkedHashMap<String, JsonElement>()
        m["\$id"] = JsonPrimitive(id)
        m["\$sequence"] = JsonPrimitive(seqNo)
        m["\$collectionId"] = JsonPrimitive(col)
        m["\$databaseId"] = JsonPrimitive(db)
        m["\$createdAt"] = JsonPrimitive(created)
        m["\$updatedAt"] = JsonPrimitive(updated)
        m["\$permissions"] = perms
        for ((k, v) in data) if (!k.startsWith("$")) m[k] = v
        return JsonObject(m)
    }

    fun create(db: String, col: String, documentId: String?, data: JsonElement?, permissions: JsonElement?): JsonObject {
        val obj = data as? JsonObject
            ?: throw ApiError(400, "general_argument_invalid", "Invalid `data` param: Value must be a valid object")
        val doc = synchronized(this) {
            val id = checkId("documentId", documentId)
            val c = col(db, col)
            if (id in c) throw ApiError(409, "document_already_exists",
                "Document with the requested ID already exists. Try again with a different ID or use ID.unique() to generate a unique ID.")
            val now = nowTs()
            // Any fields are stored with no schema check, unlike Appwrite, which rejects data that
            // does not fit the collection's attributes with a 400 error.
            build(db, col, id, ++seq, now, permissions ?: JsonArray(emptyList()), obj, now).also { c[id] = it }
        }
        onChange(db, col, "create", doc)
        return doc
    }

    fun get(db: String, col: String, id: String): JsonObject = synchronized(this) { col(db, col)[id] } ?: notFound()

    fun update(db: String, col: String, id: String, data: JsonObject, permissions: JsonElement?): JsonObject {
        val doc = synchronized(this) {
            val c = col(db, col)
            val old = c[id] ?: notFound()
            val merged = LinkedHashMap<String, JsonElement>(old)
            for ((k, v) in data) if (!k.startsWith("$")) merged[k] = v
            val seqNo = (old["\$sequence"] as JsonPrimitive).content.toLong()
            build(db, col, id, seqNo, (old["\$createdAt"] as JsonPrimitive).content,
                permissions ?: old["\$permissions"] ?: JsonArray(emptyList()), merged).also { c[id] = it }
        }
        onChange(db, col, "update", doc)
        return doc
    }

    fun delete(db: String, col: String, id: String) {
        val doc = synchronized(this) { col(db, col).remove(id) } ?: notFound()
        onChange(db, col, "delete", doc)
    }

    /** Documents of a collection matching a predicate (used by the auth function). */
    fun find(db: String, col: String, pred: (JsonObject) -> Boolean): List<JsonObject> =
        synchronized(this) { col(db, col).values.filter(pred) }

    /** GET documents: {"total":N,"documents":[...]} after filters, order, cursor, offset, limit, select. */
    fun list(db: String, col: String, rawQueries: List<String>): JsonObject {
        val queries = rawQueries.map { parseQuery(JsonPrimitive(it)) }
        val filters = ArrayList<Query>(); val orders = ArrayList<Query>()
        var limit = 25; var offset = 0; var select: List<String>? = null
        var cursor: Query? = null
        for (q in queries) when (q.method) {
            "limit" -> limit = intValue(q)
            "offset" -> offset = intValue(q)
            "orderAsc", "orderDesc" -> orders += q
            "select" -> select = q.values.map { (it as JsonPrimitive).content }
            "cursorAfter", "cursorBefore" -> cursor = q
            else -> { checkFilter(q); filters += q }
        }
        val cmp = sorter(orders)
        val all = synchronized(this) { col(db, col).values.toList() }
        var rows = all.filter { d -> filters.all { matches(d, it) } }.sortedWith(cmp)
        val total = rows.size
        cursor?.let { c ->
            val cid = (c.values.firstOrNull() as? JsonPrimitive)?.content
            val cdoc = all.firstOrNull { (it["\$id"] as JsonPrimitive).content == cid }
                ?: throw ApiError(400, "general_cursor_not_found", "Document '$cid' for the 'cursor' value not found.")
            rows = if (c.method == "cursorAfter") rows.filter { cmp.compare(it, cdoc) > 0 }
            else rows.filter { cmp.compare(it, cdoc) < 0 }.asReversed()
        }
        rows = rows.drop(offset).take(limit)
        if (cursor?.method == "cursorBefore") rows = rows.asReversed()
        val sel = select
        val out = if (sel == null || "*" in sel) rows else rows.map { d ->
            JsonObject(d.filterKeys { it.startsWith("$") || it in sel })
        }
        return JsonObject(mapOf("total" to JsonPrimitive(total), "documents" to JsonArray(out)))
    }

    private fun intValue(q: Query): Int = (q.values.firstOrNull() as? JsonPrimitive)?.content?.toDoubleOrNull()?.toInt()
        ?.takeIf { it >= 0 } ?: throw ApiError(400, "general_query_invalid", "Invalid query: Invalid ${q.method} value")

    private val FILTERS = setOf("equal", "notEqual", "lessThan", "lessThanEqual", "greaterThan", "greaterThanEqual",
        "between", "isNull", "isNotNull", "startsWith", "endsWith", "contains", "search", "and", "or")

    /**
     * Only a non-empty attribute name is required, unlike Appwrite, which rejects an attribute
     * that is not in the collection's schema.
     */
    private fun checkFilter(q: Query) {
        if (q.method !in FILTERS) throw ApiError(400, "general_query_invalid", "Invalid query: Query method not valid: ${q.method}")
        if (q.method == "and" || q.method == "or") q.nested.forEach(::checkFilter)
        else if (q.attribute.isNullOrEmpty()) throw ApiError(400, "general_query_invalid", "Invalid query: Attribute not found in schema: ${q.attribute}")
    }

    private fun fieldValues(d: JsonObject, attr: String?): List<JsonElement> = when (val v = d[attr ?: ""]) {
        null, JsonNull -> emptyList()
        is JsonArray -> v.filter { it != JsonNull }
        else -> listOf(v)
    }

    private fun matches(d: JsonObject, q: Query): Boolean {
        val vs = fieldValues(d, q.attribute)
        fun any(p: (Int) -> Boolean) = vs.any { v -> q.values.any { w -> compare(v, w)?.let(p) == true } }
        return when (q.method) {
            "and" -> q.nested.all { matches(d, it) }
            "or" -> q.nested.any { matches(d, it) }
            "equal" -> any { it == 0 }
            "notEqual" -> vs.isNotEmpty() && vs.none { v -> q.values.any { compare(v, it) == 0 } }
            "lessThan" -> any { it < 0 }
            "lessThanEqual" -> any { it <= 0 }
            "greaterThan" -> any { it > 0 }
            "greaterThanEqual" -> any { it >= 0 }
            "between" -> q.values.size == 2 && vs.any { v ->
                (compare(v, q.values[0]) ?: -1) >= 0 && (compare(v, q.values[1]) ?: 1) <= 0 }
            "isNull" -> d[q.attribute!!].let { it == null || it == JsonNull }
            "isNotNull" -> d[q.attribute!!].let { it != null && it != JsonNull }
            "startsWith" -> vs.any { v -> q.values.any { text(v).startsWith(text(it)) } }
            "endsWith" -> vs.any { v -> q.values.any { text(v).endsWith(text(it)) } }
            "contains" -> if (d[q.attribute!!] is JsonArray) any { it == 0 }
                else vs.any { v -> q.values.any { text(v).contains(text(it)) } }
            "search" -> {
                // Search works here with no fulltext index, matching query words as prefixes of
                // stored words, unlike Appwrite, which refuses a search on an attribute without a
                // fulltext index.
                val words = vs.flatMap { text(it).lowercase().split(Regex("[^\\p{L}\\p{N}]+")) }
                q.values.flatMap { text(it).lowercase().split(Regex("[^\\p{L}\\p{N}]+")) }.filter { it.isNotEmpty() }
                    .any { w -> words.any { it.startsWith(w) } }
            }
            else -> false
        }
    }

    private fun text(e: JsonElement) = if (e is JsonPrimitive) e.content else e.toString()

    private fun instant(s: String): Instant? {
        if (s.length < 19 || s[4] != '-' || (s[10] != 'T' && s[10] != ' ')) return null
        val t = s.replaceRange(10, 11, "T")
        return runCatching { OffsetDateTime.parse(t).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(t).toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    /** Compares a stored value with a query value, reading the query value by the stored type. */
    private fun compare(a: JsonElement, b: JsonElement): Int? {
        if (a !is JsonPrimitive || b !is JsonPrimitive || b == JsonNull) return if (a == b) 0 else null
        if (!a.isString) {
            a.booleanOrNull?.let { x -> return b.content.toBooleanStrictOrNull()?.let { x.compareTo(it) } }
            a.doubleOrNull?.let { x -> return b.content.toDoubleOrNull()?.let { x.compareTo(it) } }
        }
        val ia = instant(a.content); val ib = instant(b.content)
        if (ia != null && ib != null) return ia.compareTo(ib)
        return a.content.compareTo(b.content)
    }

    private fun sorter(orders: List<Query>): Comparator<JsonObject> = Comparator { x, y ->
        for (o in orders) {
            val a = fieldValues(x, o.attribute).firstOrNull(); val b = fieldValues(y, o.attribute).firstOrNull()
            var c = when {
                a == null && b == null -> 0
                a == null -> -1
                b == null -> 1
                else -> compare(a, b) ?: a.toString().compareTo(b.toString())
            }
            if (o.method == "orderDesc") c = -c
            if (c != 0) return@Comparator c
        }
        val sx = (x["\$sequence"] as JsonPrimitive).content.toLong(); val sy = (y["\$sequence"] as JsonPrimitive).content.toLong()
        sx.compareTo(sy)
    }
}
