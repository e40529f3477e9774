package com.landavo.app.push

import android.content.Context
import com.landavo.app.call.CallActivity
import com.landavo.app.call.CallRinger
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import com.landavo.app.notify.MsgAlerter
import com.landavo.app.notify.NotificationHelper
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Recepción y registro de notificaciones push con FCM.
 *
 * El token se guarda en el teléfono y se registra en el servidor (cada vez que llega uno nuevo y
 * también al arrancar vía [bootstrapPush]).
 *
 * Cada intento de arranque acaba en UNO de estos estados, guardado con [LocalStore.saveFcmState]
 * para que la pantalla de Ajustes lo muestre:
 *  - "disponible": token obtenido y registrado en el director.
 *  - "activando": token obtenido pero el director no lo registró.
 *  - "no_disponible": FirebaseApp sin opciones o la generación del token falló (con el motivo concreto).
 */
class LandaVoMessagingService : FirebaseMessagingService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        // Token rotado: guardarlo y volver a registrarlo en el servidor.
        LocalStore.saveFcmToken(applicationContext, token)
        scope.launch {
            if (registerPushToken(applicationContext, token)) {
                LocalStore.saveFcmState(applicationContext, STATE_DISPONIBLE, null)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Rastro de que FCM entregó el aviso — se graba antes de cualquier lógica y protegido: un fallo
        // aquí no debe impedir interpretar el aviso.
        runCatching { LocalStore.pushTrail(applicationContext, "Aviso FCM recibido (entrada)") }
        runCatching { onMessageReceivedGuarded(message) }
    }

    private fun onMessageReceivedGuarded(message: RemoteMessage) {
        val data = message.data
        // Sin sesión iniciada en este teléfono se omite el aviso.
        val profileId = SessionStore.getProfileId(applicationContext) ?: return
        // Llamada entrante: timbre y aviso de llamada.
        if (data["type"] == CALL_TYPE) {
            val from = data["from_user"] ?: data["peer"] ?: return
            // Se ignoran los remitentes bloqueados por el perfil de este teléfono y los avisos que
            // llegan con una llamada ya en curso.
            if (LocalStore.isBlockedUsername(applicationContext, profileId, from)) return
            if (CallActivity.inCall) return
            val name = data["from_name"]?.takeIf { it.isNotBlank() } ?: "@$from"
            // Por defecto VIDEOLLAMADA: sin el campo "video" se trata como videollamada.
            val video = data["video"] != "false"
            LocalStore.pushTrail(applicationContext, "Aviso FCM de llamada recibido (@$from)")
            // El timbre se protege aparte: un fallo al iniciarlo no impide publicar el aviso.
            var ringing = false
            runCatching {
                CallRinger.start(applicationContext)
                ringing = true
            }
            if (ringing) LocalStore.pushTrail(applicationContext, "Timbre iniciado")
            NotificationHelper.showIncomingCall(applicationContext, from, name, video)
            LocalStore.pushTrail(applicationContext, "Aviso de llamada publicado")
            return
        }

        // Aviso de mensaje de GRUPO (group) o de un chat DIRECTO (peer id): el título es el recibido
        // o, si falta, el remitente.
        val peer = data["peer"] ?: data["from_user"] ?: return
        if (LocalStore.isBlockedUsername(applicationContext, profileId, peer)) return
        val group = data["group"]
        val peerId = data["peer_id"]?.takeIf { it.isNotBlank() }
        val msgId = data["msg_id"]?.takeIf { it.isNotBlank() }
        // Con el chat exacto abierto no se publica aviso.
        if (!NotificationHelper.isConversationOpen(peerId, group)) {
            val title = data["title"]?.takeIf { it.isNotBlank() } ?: "@$peer"
            val kind = data["kind"] ?: KIND_TEXT
            val body = data["body"]
            // Clave de la conversación; sin ella se usa una por remitente.
            val key = NotificationHelper.conversationKey(peerId, group) ?: "landavo-$peer"
            if (NotificationHelper.showMessage(applicationContext, title, kind, body, peerId, group, key, msgId, true)) {
                LocalStore.pushTrail(applicationContext, "Aviso FCM de mensaje publicado (@$peer)")
                MsgAlerter.alert(applicationContext)
            }
        }
        // Confirmar la entrega de mensajes DIRECTOS con msg_id.
        if (msgId != null && group == null) {
            scope.launch { runCatching { ChatRepository.markDelivered(listOf(msgId)) } }
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json".toMediaType()
        private val PUSH_HTTP = OkHttpClient()
        private const val CALL_TYPE = "call"
        private const val KIND_TEXT = "text"

        // Estados de activación — ver cabecera.
        const val STATE_DISPONIBLE = "disponible"
        const val STATE_ACTIVANDO = "activando"
        const val STATE_NO_DISPONIBLE = "no_disponible"

        /** Registra el token en el director de avisos. Devuelve false sin sesión iniciada (sin hacer
         *  el POST) o si no se logró registrar. */
        suspend fun registerPushToken(context: Context, token: String): Boolean {
            val username = SessionStore.getUsername(context)?.takeIf { it.isNotBlank() } ?: return false
            SessionStore.getProfileId(context) ?: return false
            return withContext(Dispatchers.IO) {
                try {
                    val payload = JSONObject()
                        .put("action", "register")
                        .put("peer", username)
                        .put("token", token)
                        .toString()
                    val request = Request.Builder()
                        .url(System.getProperty("landavo.pushRelayUrl", "https://push-relay.example"))
                        .post(payload.toRequestBody(JSON_MEDIA))
                        .build()
                    PUSH_HTTP.newCall(request).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        val ok = response.isSuccessful && body.contains("\"ok\":true")
                        LocalStore.pushTrail(context, if (ok) "Registro en el director: OK" else "Registro en el director: FALLO (http ${response.code})")
                        ok
                    }
                } catch (t: Throwable) {
                    // El rastro guarda el motivo del error.
                    LocalStore.pushTrail(context, "Registro en el director: ERROR ${t.javaClass.simpleName}: ${t.message.orEmpty()}")
                    false
                }
            }
        }

        /**
         * Nombre de clase + mensaje de una excepción; de una ExecutionException se describe la causa.
         */
        private fun describe(t: Throwable): String {
            val root = if (t is ExecutionException && t.cause != null) t.cause!! else t
            return "${root.javaClass.name}: ${root.message ?: "sin mensaje"}"
        }

        /**
         * Inicializa Firebase, renueva una sola vez la identidad push, pide el token a FCM y lo
         * registra en el servidor. El resultado queda guardado como estado FCM para Ajustes.
         */
        suspend fun bootstrapPush(context: Context) {
            val app = context.applicationContext
            try {
                val firebaseApp = FirebaseApp.initializeApp(app)
                if (firebaseApp == null) {
                    LocalStore.saveFcmState(app, STATE_NO_DISPONIBLE, "FirebaseApp.initializeApp devolvió null (sin opciones)")
                    return
                }
                val messaging = try {
                    FirebaseMessaging.getInstance()
                } catch (t: Throwable) {
                    LocalStore.saveFcmState(app, STATE_NO_DISPONIBLE, describe(t))
                    return
                }
                // Una sola vez: borrar la instalación de Firebase y el token para que se genere uno
                // nuevo bajo una instalación nueva. Los fallos de cada paso se ignoran.
                if (!LocalStore.pushIdentityRenewed(app)) {
                    runCatching { Tasks.await(FirebaseInstallations.getInstance().delete(), 20L, TimeUnit.SECONDS) }
                    runCatching { Tasks.await(messaging.deleteToken(), 20L, TimeUnit.SECONDS) }
                    LocalStore.pushTrail(app, "Identidad push renovada (instalación nueva creada)")
                    LocalStore.markPushIdentityRenewed(app)
                }
                val token = try {
                    Tasks.await(messaging.token, 20L, TimeUnit.SECONDS)
                } catch (t: Throwable) {
                    LocalStore.saveFcmState(app, STATE_NO_DISPONIBLE, describe(t))
                    return
                }
                if (token.isNullOrBlank()) {
                    LocalStore.saveFcmState(app, STATE_NO_DISPONIBLE, "FirebaseMessaging devolvió un token vacío")
                    return
                }
                LocalStore.saveFcmToken(app, token)
                LocalStore.pushTrail(app, "Arranque push: token obtenido (largo ${token.length})")
                if (registerPushToken(app, token)) {
                    LocalStore.saveFcmState(app, STATE_DISPONIBLE, null)
                } else {
                    LocalStore.saveFcmState(app, STATE_ACTIVANDO, null)
                }
            } catch (t: Throwable) {
                LocalStore.saveFcmState(app, STATE_NO_DISPONIBLE, describe(t))
            }
        }
    }
}
