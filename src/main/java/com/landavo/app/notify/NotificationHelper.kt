/*
 * Posts the app's message and incoming-call notifications and creates the channels they use.
 * showMessage and showIncomingCall both check the app switch and the system permission through
 * canNotify, then call ensureChannels before building, so callers need no setup step. Messages
 * first pass an open-conversation check and an optional in-memory duplicate filter. The tag string
 * gives each notification its identity, through the tag itself plus its hash as id and request
 * code, so later posts with the same tag replace the earlier one. Exceptions from notify and
 * cancel are swallowed rather than passed to callers.
 */
package com.landavo.app.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.landavo.app.LandaVoApp
import com.landavo.app.R
import com.landavo.app.call.CallActivity
import com.landavo.app.data.LocalStore
import com.landavo.app.data.isRadioKindBody
import com.landavo.app.ui.ChatActivity
import com.landavo.app.ui.ChatListActivity

object NotificationHelper {
    /** v4: canal de mensajes con el tono de notificación por defecto. */
    const val CHANNEL_MSG = "landavo_msg_v4"
    /**
     * Deleted on every ensureChannels call together with CHANNEL_MSG_SILENT_OLD; no other channel
     * id is deleted here.
     */
    private const val CHANNEL_MSG_OLD = "landavo_msg" // legacy (se elimina)
    private const val CHANNEL_MSG_SILENT_OLD = "landavo_msg_v2" // legacy (se elimina)
    /** v5: canal de importancia alta SIN sonido ni vibración. */
    const val CHANNEL_MSG_PUSH_V5 = "landavo_msg_v5"
    /** v6 y v7: canales de importancia alta con sonido, vibración y visibilidad PUBLIC. */
    const val CHANNEL_MSG_PUSH_V6 = "landavo_msg_v6"
    const val CHANNEL_MSG_PUSH_V7 = "landavo_msg_v7"
    /** v8: canales de mensajes con el tono propio de la app. */
    const val CHANNEL_MSG_V8 = "landavo_msg_v8"
    /**
     * showMessage posts only to the two v8 channels. The older ids are still created by
     * ensureChannels, so they stay listed in the system settings.
     */
    const val CHANNEL_MSG_PUSH_V8 = "landavo_msg_push_v8"
    /** v3: importancia ALTA con el tono de notificación por defecto. */
    const val CHANNEL_MSG_PUSH = "landavo_msg_v3"
    const val CHANNEL_SYNC = "landavo_sync"
    /** Canal dedicado a las LLAMADAS: importancia ALTA, sin sonido del canal. */
    const val CHANNEL_CALL = "landavo_call_v1"
    /**
     * Used both as the call notification id, paired with the "landavo-call" tag, and as the call
     * PendingIntent request code.
     */
    const val CALL_NOTIFICATION_ID = 9003
    const val SYNC_NOTIFICATION_ID = 9002

    /** Anti-duplicados: ids de mensajes ya notificados (al pasar de 400 se
     *  conservan los 200 más recientes). */
    private val notifiedMsgIds = linkedSetOf<String>()
    /**
     * Only tests membership and records nothing. showMessage follows it with markNotified, so two
     * checks of the same new id can both pass if markNotified runs between them on another thread.
     */
    fun alreadyNotified(messageId: String): Boolean = synchronized(notifiedMsgIds) { notifiedMsgIds.contains(messageId) }
    /**
     * Trimming runs when an add pushes the size past 400 and keeps the 200 newest entries by
     * insertion order. For example, at id number 401 the set drops ids 1–201 and keeps 202–401.
     * Re-adding an id already present does not move it to the newest end.
     */
    fun markNotified(messageId: String) { synchronized(notifiedMsgIds) { notifiedMsgIds.add(messageId); if (notifiedMsgIds.size > 400) { val k = notifiedMsgIds.toList().takeLast(200); notifiedMsgIds.clear(); notifiedMsgIds.addAll(k) } } }

    /**
     * The group wins when both ids are given, so ("p1", "g1") gives "grp:g1", and the prefixes
     * keep a peer and a group with equal ids apart.
     */
    fun conversationKey(peerId: String?, groupId: String?): String? = when {
        groupId != null -> "grp:$groupId"
        peerId != null -> "chat:$peerId"
        else -> null
    }

    // Los mensajes de la conversación que el usuario tiene abierta NO notifican.
    fun isConversationOpen(peerId: String?, groupId: String?): Boolean {
        val k = conversationKey(peerId, groupId) ?: return false
        // With neither id the key is null and the method returns false, so such messages are never
        // suppressed as open.
        return LandaVoApp.openChatKey == k
    }

    /** Quita de la barra el aviso de una conversación. */
    fun cancelConversation(context: Context, key: String) {
        // Cancels the pair of tag key and id key.hashCode(), which is the pair showMessage posts
        // with. It removes a message notification only when that notification was posted with this
        // same string as its tag.
        try { NotificationManagerCompat.from(context).cancel(key, key.hashCode()) } catch (_: Throwable) {}
    }

    /**
     * Runs before every post. Android keeps the sound, vibration and importance of a channel id
     * that already exists, so the settings below apply only when an id is first created; changing
     * them takes a new id.
     */
    fun ensureChannels(context: Context) {
        // Channels exist only from API 26. Below it NotificationCompat ignores the channel id
        // passed to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Each delete has its own try block, so a failure on one does not stop the other delete or
        // the channel creation below.
        try { nm.deleteNotificationChannel(CHANNEL_MSG_OLD) } catch (_: Throwable) {}
        try { nm.deleteNotificationChannel(CHANNEL_MSG_SILENT_OLD) } catch (_: Throwable) {}
        // v4 — tono de notificación por defecto del sistema.
        val ch = NotificationChannel(CHANNEL_MSG, "Mensajes de LandaVo", NotificationManager.IMPORTANCE_DEFAULT)
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
        nm.createNotificationChannel(ch)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val v3 = NotificationChannel(CHANNEL_MSG_PUSH, "Mensajes de LandaVo (aviso instantáneo)",
                NotificationManager.IMPORTANCE_HIGH)
            v3.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            v3.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(v3)
            val v5 = NotificationChannel(CHANNEL_MSG_PUSH_V5, "Mensajes de LandaVo (aviso instantáneo)",
                NotificationManager.IMPORTANCE_HIGH)
            // A null sound with vibration off gives a high-importance channel that shows the
            // notification without any sound or vibration.
            v5.setSound(null, null)
            v5.enableVibration(false)
            v5.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(v5)
            val v6 = NotificationChannel(CHANNEL_MSG_PUSH_V6, "Mensajes de LandaVo (aviso instantáneo)",
                NotificationManager.IMPORTANCE_HIGH)
            v6.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            v6.enableVibration(true)
            v6.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(v6)
            val v7 = NotificationChannel(CHANNEL_MSG_PUSH_V7, "Mensajes de LandaVo (aviso instantáneo)",
                NotificationManager.IMPORTANCE_HIGH)
            v7.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            v7.enableVibration(true)
            v7.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(v7)
            // v8 — tono propio incluido en la app.
            val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.eco_tone_fixed}")
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            // Default importance plays the tone without a heads-up pop-up. The "live" channel
            // below adds a heads-up, vibration and full content on the lock screen.
            val v8 = NotificationChannel(
                CHANNEL_MSG_V8, "Mensajes de LandaVo", NotificationManager.IMPORTANCE_DEFAULT)
            v8.setSound(uri, attrs)
            nm.createNotificationChannel(v8)
            val live = NotificationChannel(CHANNEL_MSG_PUSH_V8, "Mensajes de LandaVo (aviso instantáneo)",
                NotificationManager.IMPORTANCE_HIGH)
            live.setSound(uri, attrs)
            live.enableVibration(true)
            live.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(live)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val call = NotificationChannel(
                CHANNEL_CALL, "Llamadas entrantes de LandaVo", NotificationManager.IMPORTANCE_HIGH
            )
            // El canal de llamadas no lleva sonido propio.
            call.setSound(null, null)
            // Public visibility shows the caller's name even on a locked device.
            call.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(call)
        }
        // Low importance shows the notification without sound or a heads-up.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SYNC, "LandaVo en segundo plano", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /** Aviso de llamada entrante: notificación de pantalla completa, sin
     *  sonido ni vibración del canal. */
    fun showIncomingCall(context: Context, fromUser: String, fromName: String, video: Boolean) {
        // Returns before any channel is created when notifications are off or not permitted.
        if (!canNotify(context)) return
        ensureChannels(context)
        val open = CallActivity.intentIncoming(context, fromUser, fromName, video, "")
        // A fixed request code with FLAG_UPDATE_CURRENT means a later incoming call reuses this
        // PendingIntent and overwrites its extras with the new caller. FLAG_IMMUTABLE meets the
        // requirement, from API 31, to declare mutability.
        val pi = PendingIntent.getActivity(
            context, CALL_NOTIFICATION_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The full-screen intent and the tap action open the same screen. Ongoing with no
        // auto-cancel keeps the notification until cancelIncomingCall runs or the 45 s timeout
        // removes it.
        val n = NotificationCompat.Builder(context, CHANNEL_CALL)
            .setSmallIcon(R.drawable.ic_stat_landavo)
            .setColor(ContextCompat.getColor(context, R.color.eco_primary))
            .setContentTitle(fromName)
            .setContentText(if (video) "Videollamada entrante — toca para contestar" else "Llamada entrante — toca para contestar")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(pi, true) // ← se despliega encima
            .setContentIntent(pi)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(45_000L)
            .build()
        // The tag and id must match the pair in cancelIncomingCall; a second call replaces this
        // notification instead of stacking a new one.
        try { NotificationManagerCompat.from(context).notify("landavo-call", CALL_NOTIFICATION_ID, n) } catch (_: Throwable) {}
    }

    /** Quita el aviso de llamada. */
    fun cancelIncomingCall(context: Context) {
        try { NotificationManagerCompat.from(context).cancel("landavo-call", CALL_NOTIFICATION_ID) } catch (_: Throwable) {}
    }

    /** Respeta el interruptor general de avisos de la app y el permiso del
     *  sistema. */
    private fun canNotify(context: Context) = LocalStore.notifEnabled(context)
        && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** Texto del aviso según tipo de contenido. */
    fun previewBody(kind: String, body: String?): String = when (kind) {
        "voice" -> if (isRadioKindBody(kind, body)) "📻 Te envió un radio" else "🎤 Nota de voz"
        "loc" -> "📍 Ubicación"
        "live" -> "📍 Ubicación"
        "file" -> "📎 Archivo"
        "contact" -> "👤 Contacto"
        "deleted" -> "🚫 Mensaje eliminado"
        else -> (body ?: "").take(90)
    }

    /** Publica el aviso de un mensaje. [pushChannel] = usa el canal de importancia
     *  alta con categoría MESSAGE y visibilidad PUBLIC. Devuelve si se publicó. */
    fun showMessage(context: Context, title: String, kind: String, body: String?,
                    peerId: String?, groupId: String?, tag: String,
                    messageId: String? = null, pushChannel: Boolean = false): Boolean {
        // This check runs before the duplicate filter, so a message skipped because its chat is
        // open is not marked and can still notify if passed again after the chat closes.
        if (isConversationOpen(peerId, groupId)) return false // ya la estás leyendo
        // The id is marked before the permission check, so a message dropped for missing
        // permission stays marked and a later call with the same id returns false. A null
        // messageId bypasses the filter entirely.
        if (messageId != null) { if (alreadyNotified(messageId)) return false; markNotified(messageId) }
        if (!canNotify(context)) {
            // Records the reason in the store's trail; the caller only receives false.
            LocalStore.pushTrail(context, "Aviso NO presentado: sin permiso o avisos apagados")
            return false
        }
        ensureChannels(context)
        // The group is checked before the peer, in the same order as conversationKey, so a message
        // with both ids opens the group chat.
        val intent = when {
            groupId != null -> Intent(context, ChatActivity::class.java).apply {
                putExtra("group_id", groupId); putExtra("title", title)
            }
            peerId != null -> Intent(context, ChatActivity::class.java).apply {
                putExtra("peer_id", peerId); putExtra("title", title)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Sin conversación conocida: abrir la lista de chats.
            else -> Intent(context, ChatListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code is the tag's hash, so different tags get separate PendingIntents that
        // open their own chats. Equal tags share one, and FLAG_UPDATE_CURRENT refreshes its extras
        // with the latest title.
        val pi = PendingIntent.getActivity(context, tag.hashCode(), intent, flags)
        val b = NotificationCompat.Builder(context, if (pushChannel) CHANNEL_MSG_PUSH_V8 else CHANNEL_MSG_V8)
            .setSmallIcon(R.drawable.ic_stat_landavo)
            .setColor(ContextCompat.getColor(context, R.color.eco_primary))
            .setContentTitle(title)
            .setContentText(previewBody(kind, body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true) // al actualizar el mismo aviso no vuelve a alertar
        // Category, priority and visibility act on the notification itself. They govern alerting
        // below API 26, where channels do not exist; from API 26 the channel's importance does.
        if (pushChannel) {
            b.setCategory(NotificationCompat.CATEGORY_MESSAGE)
            b.setPriority(NotificationCompat.PRIORITY_HIGH)
            b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }
        // Posting with the same tag and id replaces any earlier notification for that tag. The
        // result is true only when notify returns without throwing.
        return try { NotificationManagerCompat.from(context).notify(tag, tag.hashCode(), b.build()); true } catch (_: Throwable) { false }
    }
}
