/*
 * The app's data layer for people, contacts, one-to-one messages, groups and feedback, built on
 * AppwriteClient's PostgREST-style rest primitives, plus the time and size formatting that the
 * screens share. Collections: profiles, contacts (owner_id, contact_id), messages, groups (name,
 * created_by), group_members, group_messages and feedback.
 */
package com.landavo.app.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Perfiles de administración (master) conocidos; ninguno si el servidor no los declara. */
fun Profile.isMaster(): Boolean = ChatRepository.masterIds.contains(id)

object ChatRepository {

    internal val masterIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val photoCache = ConcurrentHashMap<String, String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private const val MSG_COLS = "id,sender_id,receiver_id,kind,body,audio_url,created_at,delivered_at,read_at"
    private const val GROUP_MSG_COLS = "id,group_id,sender_id,kind,body,audio_url,created_at,read_by"

    // ── JSON y fechas ──
    /** Literal JSON de una cadena (null → null). */
    fun jsonString(s: String?): String = if (s == null) "null" else JsonPrimitive(s).toString()

    private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** Milisegundos de una fecha ISO-8601 (con zona o en UTC); 0 si no se puede leer. */
    fun parseIso(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        return runCatching { java.time.OffsetDateTime.parse(s.replace(' ', 'T')).toInstant().toEpochMilli() }
            .recoverCatching { java.time.LocalDateTime.parse(s.replace(' ', 'T')).toInstant(java.time.ZoneOffset.UTC).toEpochMilli() }
            .getOrDefault(0L)
    }

    fun isoFromMs(ms: Long): String = isoFormat().format(Date(ms))
    fun nowIso(): String = isoFromMs(System.currentTimeMillis())
    fun nowIsoShifted(ms: Long): String = isoFromMs(System.currentTimeMillis() + ms)

    /** Segundos como m:ss (65.3 → "1:05"). */
    fun formatDuration(sec: Double): String {
        val s = sec.coerceAtLeast(0.0).toLong()
        return "%d:%02d".format(s / 60, s % 60)
    }

    /** Tamaño legible ("", "512 B", "1.2 KB", "3.4 MB"); vacío si no se conoce. */
    fun formatSize(bytes: Long?): String = when {
        bytes == null || bytes <= 0 -> ""
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /** Hora local (HH:mm) de un mensaje. */
    fun formatMessageTime(iso: String): String {
        val ms = parseIso(iso)
        return if (ms == 0L) "" else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
    }

    /** Hora si es de hoy, "Ayer", o la fecha (dd/MM/yy) en la lista de chats. */
    fun formatListTime(iso: String?): String {
        val ms = parseIso(iso)
        if (ms == 0L) return ""
        val day = Calendar.getInstance().apply { timeInMillis = ms }
        val today = Calendar.getInstance()
        fun same(a: Calendar, b: Calendar) = a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
        if (same(day, today)) return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
        today.add(Calendar.DAY_OF_YEAR, -1)
        if (same(day, today)) return "Ayer"
        return SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(Date(ms))
    }

    // ── Perfiles ──
    private fun decodeProfile(o: JsonObject): Profile? =
        runCatching { AppwriteClient.json.decodeFromJsonElement(Profile.serializer(), o) }.getOrNull()
            ?.also { p -> p.photo_url?.takeIf { it.isNotBlank() }?.let { photoCache[p.id] = it } }

    private fun decodeMessage(o: JsonObject): ChatMessage? =
        runCatching { AppwriteClient.json.decodeFromJsonElement(ChatMessage.serializer(), o) }.getOrNull()

    private fun enc(v: String) = java.net.URLEncoder.encode(v, "UTF-8")

    /** Perfil por nombre de usuario (normalizado); con [masters], los que estén ahí quedan marcados. */
    suspend fun findProfileByUsername(username: String, masters: List<String>? = null): Profile? {
        val u = AppwriteClient.normUser(username)
        if (u.isEmpty()) return null
        masters?.let { masterIds.addAll(it) }
        return AppwriteClient.restGet("/rest/v1/profiles?username=eq.${enc(u)}&select=${AppwriteClient.PROFILE_COLS}&limit=1")
            .firstNotNullOfOrNull(::decodeProfile)
    }

    suspend fun getPeerProfile(id: String): Profile? =
        AppwriteClient.restGet("/rest/v1/profiles?id=eq.${enc(id)}&select=${AppwriteClient.PROFILE_COLS}&limit=1")
            .firstNotNullOfOrNull(::decodeProfile)

    suspend fun listProfilesByIds(ids: List<String>): List<Profile> {
        val distinct = ids.distinct()
        if (distinct.isEmpty()) return emptyList()
        return distinct.chunked(50).flatMap { part ->
            AppwriteClient.restGet("/rest/v1/profiles?id=in.(${part.joinToString(",") { enc(it) }})" +
                "&select=${AppwriteClient.PROFILE_COLS}").mapNotNull(::decodeProfile)
        }
    }

    /** Ids de los perfiles master que el servidor declara (ninguno: null). */
    fun masterProfileIds(): List<String>? = masterIds.toList().ifEmpty { null }

    /** Personas cuyo usuario o nombre contiene [term] (sin mí); la coincidencia exacta va primero. */
    suspend fun searchPeople(term: String, meId: String): List<Profile> {
        val t = AppwriteClient.foldText(term)
        if (t.isEmpty()) return emptyList()
        val tUser = AppwriteClient.foldUser(term)
        return AppwriteClient.restGet("/rest/v1/profiles?select=${AppwriteClient.PROFILE_COLS}&limit=1000")
            .mapNotNull(::decodeProfile)
            .filter { p ->
                p.id != meId && (AppwriteClient.foldText(p.username).contains(t) ||
                    AppwriteClient.foldText(p.display_name).contains(t) ||
                    (tUser.isNotEmpty() && AppwriteClient.foldUser(p.username).contains(tUser)))
            }
            .sortedWith(ExactUsernameFirstComparator(tUser))
            .take(30)
    }

    suspend fun updateMyProfile(meId: String, bodyJson: String): Boolean = runCatching {
        AppwriteClient.restPatch("/rest/v1/profiles?id=eq.${enc(meId)}", bodyJson)
    }.getOrDefault(false).also { ok -> if (ok) photoCache.remove(meId) }

    /** Marca mi last_seen con la hora actual (presencia). */
    suspend fun heartbeat(meId: String) {
        runCatching { AppwriteClient.restPatch("/rest/v1/profiles?id=eq.${enc(meId)}", "{\"last_seen\":${jsonString(nowIso())}}") }
    }

    fun cachedPhoto(id: String): String? = photoCache[id]
    fun hasCachedPhoto(id: String): Boolean = photoCache.containsKey(id)

    suspend fun getProfilePhoto(id: String): String? =
        photoCache[id] ?: runCatching { getPeerProfile(id)?.photo_url }.getOrNull()?.takeIf { it.isNotBlank() }

    /** Busca la foto en segundo plano y la entrega a [cb] (null si no hay). */
    fun resolvePhotoAsync(id: String, cb: (String?) -> Unit) {
        scope.launch { cb(resolvePhotoUrl(id)) }
    }

    // ── Contactos ──
    suspend fun listContactIds(meId: String): List<String> =
        AppwriteClient.restGet("/rest/v1/contacts?owner_id=eq.${enc(meId)}&select=contact_id&order=created_at.asc")
            .mapNotNull { it["contact_id"]?.jsonPrimitive?.content }.distinct()

    suspend fun addContact(meId: String, otherId: String): Boolean = runCatching {
        if (otherId == meId) return false
        if (otherId in listContactIds(meId)) return true
        AppwriteClient.restPost("/rest/v1/contacts",
            "{\"owner_id\":${jsonString(meId)},\"contact_id\":${jsonString(otherId)}}").isNotEmpty()
    }.getOrDefault(false)

    suspend fun removeContact(meId: String, otherId: String): Boolean = runCatching {
        AppwriteClient.restDelete("/rest/v1/contacts?owner_id=eq.${enc(meId)}&contact_id=eq.${enc(otherId)}")
    }.getOrDefault(false)

    // ── Mensajes uno a uno ──
    private fun pairFilter(a: String, b: String) =
        "or=(and(sender_id.eq.${enc(a)},receiver_id.eq.${enc(b)}),and(sender_id.eq.${enc(b)},receiver_id.eq.${enc(a)}))"

    suspend fun sendMessage(meId: String, peerId: String, kind: String, body: String?, audioUrl: String?): ChatMessage {
        val json = "{\"sender_id\":${jsonString(meId)},\"receiver_id\":${jsonString(peerId)}," +
            "\"kind\":${jsonString(kind)},\"body\":${jsonString(body)},\"audio_url\":${jsonString(audioUrl)}}"
        return AppwriteClient.restPost("/rest/v1/messages", json).firstNotNullOfOrNull(::decodeMessage)
            ?: error("Mensaje no guardado")
    }

    suspend fun loadThread(meId: String, peerId: String): List<ChatMessage> =
        AppwriteClient.restGet("/rest/v1/messages?${pairFilter(meId, peerId)}&select=$MSG_COLS&order=created_at.asc")
            .mapNotNull(::decodeMessage)

    suspend fun loadThreadSince(meId: String, peerId: String, iso: String): List<ChatMessage> =
        AppwriteClient.restGet("/rest/v1/messages?${pairFilter(meId, peerId)}&created_at=gte.${enc(iso)}" +
            "&select=$MSG_COLS&order=created_at.asc").mapNotNull(::decodeMessage)

    suspend fun markDelivered(ids: List<String>) {
        if (ids.isEmpty()) return
        AppwriteClient.restPatch("/rest/v1/messages?id=in.(${ids.joinToString(",") { enc(it) }})&delivered_at=is.null",
            "{\"delivered_at\":${jsonString(nowIso())}}")
    }

    /** Marca leído (y entregado) lo que [peerId] me envió. */
    suspend fun markRead(peerId: String, meId: String) {
        val now = jsonString(nowIso())
        AppwriteClient.restPatch("/rest/v1/messages?sender_id=eq.${enc(peerId)}&receiver_id=eq.${enc(meId)}&delivered_at=is.null",
            "{\"delivered_at\":$now}")
        AppwriteClient.restPatch("/rest/v1/messages?sender_id=eq.${enc(peerId)}&receiver_id=eq.${enc(meId)}&read_at=is.null",
            "{\"read_at\":$now}")
    }

    private const val DELETED = "{\"kind\":\"deleted\",\"body\":null,\"audio_url\":null}"

    suspend fun deleteMessageForAll(id: String) {
        AppwriteClient.restPatch("/rest/v1/messages?id=eq.${enc(id)}", DELETED)
    }

    // ── Grupos ──
    /** Crea el grupo con sus miembros (yo como admin); devuelve su id o null. */
    suspend fun createGroup(meId: String, name: String, memberIds: List<String>): String? = runCatching {
        val gid = AppwriteClient.restPost("/rest/v1/groups",
            "{\"name\":${jsonString(name)},\"created_by\":${jsonString(meId)}}")
            .firstOrNull()?.get("id")?.jsonPrimitive?.content ?: return null
        val rows = (listOf(meId) + memberIds).distinct().joinToString(",", "[", "]") { uid ->
            "{\"group_id\":${jsonString(gid)},\"user_id\":${jsonString(uid)}," +
                "\"role\":${jsonString(if (uid == meId) "admin" else "member")}}"
        }
        AppwriteClient.restPost("/rest/v1/group_members", rows)
        gid
    }.getOrNull()

    /** Mis grupos como (id, nombre). */
    suspend fun listMyGroups(meId: String): List<Pair<String, String>> {
        val gids = AppwriteClient.restGet("/rest/v1/group_members?user_id=eq.${enc(meId)}&select=group_id")
            .mapNotNull { it["group_id"]?.jsonPrimitive?.content }.distinct()
        if (gids.isEmpty()) return emptyList()
        return AppwriteClient.restGet("/rest/v1/groups?id=in.(${gids.joinToString(",") { enc(it) }})&select=id,name")
            .mapNotNull { o ->
                val id = o["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                id to (o["name"]?.jsonPrimitive?.content ?: "")
            }
    }

    suspend fun listGroupMembers(groupId: String): List<GroupMember> =
        AppwriteClient.restGet("/rest/v1/group_members?group_id=eq.${enc(groupId)}&select=group_id,user_id,role,cleared_at,joined_at")
            .mapNotNull { runCatching { AppwriteClient.json.decodeFromJsonElement(GroupMember.serializer(), it) }.getOrNull() }

    suspend fun sendGroupMessage(groupId: String, meId: String, kind: String, body: String?, audioUrl: String?): ChatMessage {
        val json = "{\"group_id\":${jsonString(groupId)},\"sender_id\":${jsonString(meId)}," +
            "\"kind\":${jsonString(kind)},\"body\":${jsonString(body)},\"audio_url\":${jsonString(audioUrl)}," +
            "\"read_by\":[${jsonString(meId)}]}"
        return AppwriteClient.restPost("/rest/v1/group_messages", json).firstNotNullOfOrNull(::decodeMessage)
            ?: error("Mensaje no guardado")
    }

    suspend fun loadGroupThread(groupId: String): List<ChatMessage> =
        AppwriteClient.restGet("/rest/v1/group_messages?group_id=eq.${enc(groupId)}&select=$GROUP_MSG_COLS&order=created_at.asc")
            .mapNotNull(::decodeMessage)

    suspend fun loadGroupThreadSince(groupId: String, iso: String): List<ChatMessage> =
        AppwriteClient.restGet("/rest/v1/group_messages?group_id=eq.${enc(groupId)}&created_at=gte.${enc(iso)}" +
            "&select=$GROUP_MSG_COLS&order=created_at.asc").mapNotNull(::decodeMessage)

    /** Añade mi id a read_by de los mensajes del grupo que aún no leí. */
    suspend fun markGroupRead(groupId: String, meId: String) {
        for (m in loadGroupThread(groupId)) {
            if (m.sender_id == meId || meId in m.read_by) continue
            val readBy = (m.read_by + meId).joinToString(",", "[", "]") { jsonString(it) }
            AppwriteClient.patchDocument("group_messages", m.id, "{\"read_by\":$readBy}")
        }
    }

    suspend fun deleteGroupMessageForAll(id: String) {
        AppwriteClient.restPatch("/rest/v1/group_messages?id=eq.${enc(id)}", DELETED)
    }

    // ── Comentarios ──
    suspend fun sendFeedback(meId: String, username: String, body: String): Boolean =
        sendFeedbackDetailed(meId, username, body).isSuccess

    suspend fun sendFeedbackDetailed(profileId: String, username: String, report: String): Result<Unit> = runCatching {
        AppwriteClient.restPost("/rest/v1/feedback", "{\"profile_id\":${jsonString(profileId)}," +
            "\"username\":${jsonString(username)},\"body\":${jsonString(report)}}")
        Unit
    }
}
