/*
 * Keeps device-wide settings and small per-account lists in one private SharedPreferences file,
 * each value under its own string key. Per-account data such as viewed statuses, blocks, reports,
 * locked or deleted chats and the per-user theme gets meId appended to its key, so accounts on the
 * same device never share entries. Set-valued data is read through getSet as a mutable copy,
 * changed, then written back whole through putSet. Reports and the push trail are stored as text
 * and trimmed to a fixed length on every write. Most writes use asynchronous apply(), while the
 * exit records use synchronous commit().
 */
package com.landavo.app.data

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Persistencia local del dispositivo sobre SharedPreferences.
 */
object LocalStore {
    private const val PREFS = "landavo_local"
    /**
     * Looked up on every call instead of cached, so each method needs only a Context.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Copies the stored set because the instance returned by getStringSet must not be modified in
     * place; a missing key yields an empty set.
     */
    private fun getSet(ctx: Context, key: String): MutableSet<String> =
        prefs(ctx).getStringSet(key, emptySet())?.toMutableSet() ?: mutableSetOf()

    /**
     * Replaces the whole stored set with the given one, so callers always pass the complete
     * updated copy.
     */
    private fun putSet(ctx: Context, key: String, set: Set<String>) {
        prefs(ctx).edit().putStringSet(key, set).apply()
    }

    // ---- Vistos de estados ----
    private fun viewedKey(meId: String) = "statusviewed.$meId"
    /**
     * Empty when nothing has been stored for this meId.
     */
    fun getViewedStatusIds(ctx: Context, meId: String): Set<String> = getSet(ctx, viewedKey(meId))
    /**
     * Overwrites the stored ids, unlike markStatusesViewed, which adds to them.
     */
    fun setViewedStatusIds(ctx: Context, meId: String, ids: Set<String>) =
        putSet(ctx, viewedKey(meId), ids)
    /**
     * Adds the ids to the ones already stored, so repeated ids collapse in the set.
     */
    fun markStatusesViewed(ctx: Context, meId: String, ids: Collection<String>) {
        // An empty collection returns before any read or write.
        if (ids.isEmpty()) return
        val s = getSet(ctx, viewedKey(meId)); s.addAll(ids)
        putSet(ctx, viewedKey(meId), s)
    }

    // ---- Bloqueos: entradas "normUsername|invitado_id" (id puede estar vacío) ----
    private fun blockedKey(meId: String) = "blocked.$meId"
    /**
     * Stores one entry per normalized username in the form "username|peerId"; a null peerId is
     * kept as an empty id after the bar. Blocking "Ana" with id "x1" and later with "x2" leaves
     * only the entry ending in "x2".
     */
    fun blockUser(ctx: Context, meId: String, username: String, peerId: String?) {
        val s = getSet(ctx, blockedKey(meId))
        val u = AppwriteClient.normUser(username)
        // Deletes any earlier entry for the same username first, so re-blocking replaces the
        // stored id rather than adding a second entry.
        s.removeAll { it.substringBefore("|") == u } // una entrada por username
        s.add("$u|${peerId ?: ""}")
        putSet(ctx, blockedKey(meId), s)
    }
    /**
     * Removes every entry whose username part matches; the peer id is ignored.
     */
    fun unblockUser(ctx: Context, meId: String, username: String) {
        val u = AppwriteClient.normUser(username)
        val s = getSet(ctx, blockedKey(meId))
        s.removeAll { it.substringBefore("|") == u }
        putSet(ctx, blockedKey(meId), s)
    }
    /**
     * Takes the text before the bar from each entry, drops blank names and sorts the rest, so the
     * list is stable across reads.
     */
    fun blockedUsernames(ctx: Context, meId: String): List<String> =
        getSet(ctx, blockedKey(meId)).map { it.substringBefore("|") }.filter { it.isNotBlank() }.sorted()

    /** Bloqueo por username: bloquea al NOMBRE, no al id. */
    fun isBlockedUsername(ctx: Context, meId: String?, username: String): Boolean {
        // Without a signed-in id there is no list to check, so nothing counts as blocked.
        if (meId.isNullOrBlank()) return false
        return blockedUsernames(ctx, meId).contains(AppwriteClient.normUser(username))
    }

    /** Bloqueo por id del otro usuario. */
    fun isBlockedId(ctx: Context, meId: String?, peerId: String?): Boolean {
        // A blank peerId returns false here, so entries stored with an empty id never match an id
        // lookup.
        if (meId.isNullOrBlank() || peerId.isNullOrBlank()) return false
        // substringAfter with an empty default gives "" for an entry that has no bar, which cannot
        // equal a non-blank peerId.
        return getSet(ctx, blockedKey(meId)).any { it.substringAfter("|", "") == peerId }
    }

    /** id bloqueado para un username, o cadena vacía si no hay. */
    fun blockedIdFor(ctx: Context, meId: String, username: String): String {
        // Returns the id part of the first entry for this username; "" both when the username is
        // not blocked and when it was blocked without an id.
        val u = AppwriteClient.normUser(username)
        return getSet(ctx, blockedKey(meId)).firstOrNull { it.substringBefore("|") == u }
            ?.substringAfter("|", "") ?: ""
    }

    // ---- Reportes ----
    data class Report(val username: String, val reason: String, val at: Long)
    /**
     * Reports are stored as a single JSON array string under this key, not as a string set.
     */
    private fun reportsKey(meId: String) = "reports.$meId"
    /**
     * Appends a report with the normalized username, trimmed reason and current time, then keeps
     * only the newest 20. With 20 already stored the list grows to 21, and takeLast(20) drops the
     * oldest.
     */
    fun addReport(ctx: Context, meId: String, username: String, reason: String) {
        val list = getReports(ctx, meId).toMutableList()
        list.add(Report(AppwriteClient.normUser(username), reason.trim(), System.currentTimeMillis()))
        val arr = JsonArray(list.takeLast(20).map {
            buildJsonObject { put("username", it.username); put("reason", it.reason); put("at", it.at) }
        })
        // The whole array is rewritten on each call.
        prefs(ctx).edit().putString(reportsKey(meId), arr.toString()).apply()
    }
    /**
     * Unreadable or non-array text yields an empty list instead of an error.
     */
    fun getReports(ctx: Context, meId: String): List<Report> {
        val raw = prefs(ctx).getString(reportsKey(meId), null) ?: return emptyList()
        return try {
            (json.parseToJsonElement(raw) as? JsonArray)?.map {
                // jsonObject throws for an element that is not an object, which the catch turns
                // into an empty result for the whole list.
                val o = it.jsonObject
                // A missing username or reason becomes "", and a missing or non-numeric "at"
                // becomes 0.
                Report(
                    o["username"]?.jsonPrimitive?.content ?: "",
                    o["reason"]?.jsonPrimitive?.content ?: "",
                    o["at"]?.jsonPrimitive?.longOrNull ?: 0L,
                )
            } ?: emptyList()
        } catch (_: Throwable) { emptyList() }
    }

    // ---- Chats bloqueados ----
    //    Guardamos un set de chatKeys bloqueadas.
    private fun lockKey(meId: String) = "chatlocks.$meId"
    fun isChatLocked(ctx: Context, meId: String, chatKey: String): Boolean =
        getSet(ctx, lockKey(meId)).contains(chatKey)
    fun setChatLocked(ctx: Context, meId: String, chatKey: String, locked: Boolean) {
        val s = getSet(ctx, lockKey(meId))
        if (locked) s.add(chatKey) else s.remove(chatKey)
        putSet(ctx, lockKey(meId), s)
    }

    // ---- Chats borrados localmente ----
    //    Guardamos un set de chatKeys borradas.
    private fun delChatKey(meId: String) = "deletedchats.$meId"
    fun markChatDeleted(ctx: Context, meId: String, chatKey: String) {
        val s = getSet(ctx, delChatKey(meId)); s.add(chatKey)
        putSet(ctx, delChatKey(meId), s)
    }
    /** Quita el marcador de chat borrado. */
    fun unmarkChatDeleted(ctx: Context, meId: String, chatKey: String) {
        val s = getSet(ctx, delChatKey(meId))
        if (s.remove(chatKey)) putSet(ctx, delChatKey(meId), s)
    }
    /** true si el chat fue borrado localmente. */
    fun isChatDeleted(ctx: Context, meId: String?, chatKey: String): Boolean {
        if (meId.isNullOrBlank()) return false
        return getSet(ctx, delChatKey(meId)).contains(chatKey)
    }

    // ---- Tonos de notificación por mensaje ----
    //    Selección ACTUAL del tono: {kind, id?, file?}
    //    Default = kind "tone", id "ding-dong".
    data class ToneSel(val kind: String, val id: String? = null, val file: String? = null) {
        /**
         * Writes "kind" always and "id" or "file" only when they are non-null.
         */
        fun toJson(): String = buildJsonObject {
            put("kind", kind); id?.let { put("id", it) }; file?.let { put("file", it) }
        }.toString()
        companion object {
            // Null, blank or unparsable input returns the fallback unchanged.
            fun fromJson(raw: String?, fallback: ToneSel): ToneSel {
                if (raw.isNullOrBlank()) return fallback
                return try {
                    val o = Json.parseToJsonElement(raw).jsonObject
                    // Only kind falls back when absent; id and file stay null when missing.
                    // {"kind":"custom","file":"a"} gives ToneSel("custom", null, "a") even though
                    // the default id is "ding-dong".
                    ToneSel(
                        o["kind"]?.jsonPrimitive?.content ?: fallback.kind,
                        o["id"]?.jsonPrimitive?.content,
                        o["file"]?.jsonPrimitive?.content,
                    )
                } catch (_: Throwable) { fallback }
            }
        }
    }
    /**
     * With nothing stored the result is the default ToneSel("tone", "ding-dong").
     */
    fun getMsgTone(ctx: Context): ToneSel =
        ToneSel.fromJson(prefs(ctx).getString("msgtone.sel", null), ToneSel("tone", "ding-dong"))
    fun setMsgTone(ctx: Context, sel: ToneSel) {
        prefs(ctx).edit().putString("msgtone.sel", sel.toJson()).apply()
    }
    // Datos embebidos (dataURL) del tono personalizado por slot
    fun getCustomTone(ctx: Context, which: String): String? =
        prefs(ctx).getString("tone.custom.$which", null)
    /**
     * Passing null for dataUrl removes the stored value for that slot.
     */
    fun setCustomTone(ctx: Context, which: String, dataUrl: String?) {
        prefs(ctx).edit().putString("tone.custom.$which", dataUrl).apply()
    }
    // Tope de tamaño (bytes) del tono personalizado.
    const val MAX_CUSTOM_TONE_BYTES = 2_600_000L

    // ---- Prompt USE_FULL_SCREEN_INTENT ----
    fun fsiPromptShown(ctx: Context): Boolean =
        prefs(ctx).getBoolean("fsi.prompt.shown.v2", false)
    fun setFsiPromptShown(ctx: Context) {
        prefs(ctx).edit().putBoolean("fsi.prompt.shown.v2", true).apply()
    }

    // Marca de una sola vez: identidad del push renovada.
    fun pushIdentityRenewed(ctx: Context): Boolean =
        prefs(ctx).getBoolean("push.identity.renewed.vc42", false)
    /**
     * Write-once flag: nothing here sets it back to false.
     */
    fun markPushIdentityRenewed(ctx: Context) {
        prefs(ctx).edit().putBoolean("push.identity.renewed.vc42", true).apply()
    }

    // ---- Notificaciones push globales ----
    fun notifEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("notif.enabled", true)
    /**
     * Notifications count as enabled until this is first set to false.
     */
    fun setNotifEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("notif.enabled", on).apply()
    }

    // ---- Contador de usuarios (una sola vez por instalación) ----
    fun visitorCounted(ctx: Context): Boolean =
        prefs(ctx).getBoolean("visitor.counted", false)
    fun setVisitorCounted(ctx: Context) {
        prefs(ctx).edit().putBoolean("visitor.counted", true).apply()
    }

    // ---- Invitación pendiente ----
    fun savePendingInvite(ctx: Context, username: String?) =
        prefs(ctx).edit().putString("pending_invite", username).apply()
    /**
     * savePendingInvite with null removes this key, so this then returns null.
     */
    fun pendingInvite(ctx: Context): String? = prefs(ctx).getString("pending_invite", null)

    // ---- Telemetría local del push
    fun saveFcmToken(ctx: Context, token: String?) =
        prefs(ctx).edit().putString("fcm.token", token).apply()
    /**
     * Null until saveFcmToken has stored a value.
     */
    fun fcmToken(ctx: Context): String? = prefs(ctx).getString("fcm.token", null)
    // Estado del último evento push y su error opcional
    fun saveFcmState(ctx: Context, state: String, error: String? = null) =
        prefs(ctx).edit().putString("fcm.state", state).putString("fcm.error", error).apply()
    fun fcmState(ctx: Context): String? = prefs(ctx).getString("fcm.state", null)
    fun fcmError(ctx: Context): String? = prefs(ctx).getString("fcm.error", null)
    // Rastro breve de hitos del push (con hora): se conservan los 12 más recientes.
    fun pushTrail(ctx: Context, event: String) {
        // Time only, in Locale.US so the digits stay ASCII regardless of the device language.
        val stamp = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date())
        // Blank lines are filtered out, so the empty default and a trailing newline add no
        // entries.
        val cur = (prefs(ctx).getString("push.trail", "") ?: "")
            .split("\n").filter { it.isNotBlank() }
        // Appends the new line and keeps the last 12. With 12 lines stored the list grows to 13
        // and the oldest one is dropped.
        val updated = (cur + "$stamp  $event").takeLast(12)
        prefs(ctx).edit().putString("push.trail", updated.joinToString("\n")).apply()
    }
    fun pushTrailText(ctx: Context): String = prefs(ctx).getString("push.trail", "") ?: ""

    // Último cierre registrado (texto breve).
    fun saveLastExit(ctx: Context, text: String) {
        // commit() writes synchronously, so the text is stored before this method returns.
        prefs(ctx).edit().putString("exit.last", text).commit()
    }
    /**
     * A stored blank string reads back as null, the same as no value.
     */
    fun lastExit(ctx: Context): String? = prefs(ctx).getString("exit.last", null)?.takeIf { it.isNotBlank() }

    /**
     * Reporte completo del último cierre de la app, con su timestamp.
     * commit() síncrono.
     */
    fun saveFullExit(ctx: Context, ts: Long, text: String) {
        // Timestamp and text go in one commit, so they are written together.
        prefs(ctx).edit().putLong("exit.ts", ts).putString("exit.full", text).commit()
    }
    fun fullExit(ctx: Context): String? = prefs(ctx).getString("exit.full", null)?.takeIf { it.isNotBlank() }
    /**
     * 0 means no exit has been recorded.
     */
    fun exitTs(ctx: Context): Long = prefs(ctx).getLong("exit.ts", 0L)
    // ts ya reportado + estado del envío de ese cierre.
    fun exitReported(ctx: Context): Long = prefs(ctx).getLong("exit.reported", 0L)
    /**
     * Compared with exitTs to tell whether the latest exit has already been sent; 0 when nothing
     * has been reported.
     */
    fun setExitReported(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong("exit.reported", ts).commit()
    }
    fun exitReportState(ctx: Context): String? =
        prefs(ctx).getString("exit.reportState", null)?.takeIf { it.isNotBlank() }
    fun exitReportError(ctx: Context): String? =
        prefs(ctx).getString("exit.reportError", null)?.takeIf { it.isNotBlank() }
    /**
     * The error is truncated to 300 characters; a null or blank error removes the key, so
     * exitReportError then returns null rather than an older message.
     */
    fun setExitReportState(ctx: Context, state: String, error: String?) {
        prefs(ctx).edit().putString("exit.reportState", state).also { e ->
            if (!error.isNullOrBlank()) e.putString("exit.reportError", error.take(300))
            else e.remove("exit.reportError")
        }.commit()
    }

    // Versión instalada (código numérico); 0 si no se puede leer.
    fun appVersionCode(ctx: Context): Int = try {
        // Flag 0 asks for no extra package details; only the version code is read.
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28 on, and older devices use the deprecated int field.
        if (android.os.Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (_: Throwable) { 0 }

    // Cache local del interruptor pin_enabled; por defecto NO.
    fun setPinEnabledCached(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("pin.cached", on).apply()
    /**
     * False until a value has been cached.
     */
    fun pinEnabledCached(ctx: Context): Boolean =
        prefs(ctx).getBoolean("pin.cached", false)

    // Candado armado para esta instalación.
    fun setAppLockArmed(ctx: Context, armed: Boolean) =
        prefs(ctx).edit().putBoolean("applock.armed", armed).apply()
    /**
     * False until armed; setAppLockArmed(false) clears it again.
     */
    fun appLockArmed(ctx: Context): Boolean =
        prefs(ctx).getBoolean("applock.armed", false)

    // Comprobación de versión: momento de la última comprobación.
    fun lastUpdateCheck(ctx: Context): Long = prefs(ctx).getLong("update.last_check", 0L)
    /**
     * Time in milliseconds as passed by the caller; lastUpdateCheck returns 0 if no check was ever
     * stored.
     */
    fun setLastUpdateCheck(ctx: Context, ms: Long) = prefs(ctx).edit().putLong("update.last_check", ms).apply()
    // Última versión que el usuario descartó, y cuándo.
    fun dismissedUpdateVersion(ctx: Context): Int = prefs(ctx).getInt("update.dismissed_version", 0)
    /**
     * 0 when no version has been dismissed, paired with dismissedUpdateVersion.
     */
    fun dismissedUpdateAt(ctx: Context): Long = prefs(ctx).getLong("update.dismissed_at", 0L)
    /**
     * Stores version and time in a single edit, so they are applied together.
     */
    fun setDismissedUpdate(ctx: Context, versionCode: Int, ms: Long) = prefs(ctx).edit()
        .putInt("update.dismissed_version", versionCode)
        .putLong("update.dismissed_at", ms).apply()
    // Versión de actualización pendiente.
    fun pendingUpdateVersion(ctx: Context): Int = prefs(ctx).getInt("update.pending_version", 0)
    /**
     * pendingUpdateVersion returns 0 while nothing has been stored here.
     */
    fun setPendingUpdateVersion(ctx: Context, versionCode: Int) = prefs(ctx).edit()
        .putInt("update.pending_version", versionCode).apply()

    // Tema (id del catálogo). Sin valor guardado → "oscuro".
    fun getThemeId(ctx: Context): String = prefs(ctx).getString("theme.sel", null) ?: "oscuro"
    /**
     * Device-wide theme, read by getThemeId when set.
     */
    fun setThemeId(ctx: Context, id: String) = prefs(ctx).edit().putString("theme.sel", id).apply()
    // Tema por usuario.
    fun getThemeIdForUser(ctx: Context, meId: String): String? =
        prefs(ctx).getString("theme.sel.$meId", null)
    /**
     * Per-account theme; getThemeIdForUser returns null while unset, unlike the device-wide
     * getter, which falls back to "oscuro".
     */
    fun setThemeIdForUser(ctx: Context, meId: String, id: String) =
        prefs(ctx).edit().putString("theme.sel.$meId", id).apply()
    /**
     * False until setNegroVc57Applied stores true; nothing here resets it.
     */
    fun negroVc57Applied(ctx: Context): Boolean = prefs(ctx).getBoolean("theme.negro.vc57", false)
    fun setNegroVc57Applied(ctx: Context) = prefs(ctx).edit().putBoolean("theme.negro.vc57", true).apply()

    // ---- Fondo del chat (wallpaper) ----
    //    El "tick" guardado es lo que se observa para repintar el chat al cambiar el fondo.
    private const val KEY_CHAT_WP = "wallpaper.ts"
    /**
     * 0 until a wallpaper change is first recorded; any new value acts as the change tick.
     */
    fun chatWallpaperTs(ctx: Context): Long = prefs(ctx).getLong(KEY_CHAT_WP, 0L)
    /** Marca que el fondo cambió (o se quitó) para refrescar el chat. */
    fun setChatWallpaperTs(ctx: Context, ts: Long) =
        prefs(ctx).edit().putLong(KEY_CHAT_WP, ts).apply()
}
