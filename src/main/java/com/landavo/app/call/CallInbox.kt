/*
 * Polls the call signaling inbox for "ring" signals addressed to the signed-in user and presents
 * each new one exactly once. A single loop started by start runs on the main dispatcher and calls
 * checkInbox every 3 s, or sooner after poke sets the shared volatile flag. checkInbox filters
 * rings through a bounded set of seen ids, deletes each from the inbox, then either rejects it as
 * busy, opens the call screen, or rings and notifies, depending on call and foreground state.
 */
package com.landavo.app.call

import android.content.Context
import android.util.Log
import com.landavo.app.LandaVoApp
import com.landavo.app.data.CallSignaling
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import com.landavo.app.notify.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

/**
 * El vigilante del buzón de llamadas.
 *
 * Consulta periódicamente las señales "ring" dirigidas al usuario y
 * presenta la llamada entrante: con la app visible abre la pantalla de
 * llamada; en segundo plano inicia el timbre y muestra la notificación.
 * Cada ring visto se borra del buzón.
 */
object CallInbox {
    /** Pide que la próxima vuelta del vigilante consulte el buzón sin esperar los 3 s. */
    @Volatile
    internal var pokeRequested: Boolean = false

    /** Vigilante arrancado una vez por proceso. */
    @Volatile
    private var started: Boolean = false

    /** Memoria corta de IDs de rings ya atendidos, acotada para que no
     *  crezca sin límite. */
    private val seenIds = LinkedHashSet<String>()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the loop body also catches
     * its own errors so it never stops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Arranca el vigilante (una sola vez): cada 700 ms comprueba si toca
     * consultar el buzón, lo que ocurre cada 3 s o antes si se pidió con [poke].
     */
    fun start(context: Context) {
        // The check and set are not atomic, so a single start is ensured only if calls come from
        // one thread.
        if (started) return
        started = true
        val appCtx = context.applicationContext
        scope.launch {
            // The first pass looks back only 5 s, so old rings left over from before launch are
            // not replayed.
            var since = CallSignaling.isoAgo(5)
            // Starting at zero makes the first 700 ms tick always pass the 3000 ms test and poll
            // immediately.
            var lastTickMs = 0L
            while (true) {
                try {
                    val nowMs = System.currentTimeMillis()
                    val poked = pokeRequested
                    // Because ticks are 700 ms apart, an unpoked poll actually happens about every
                    // 3.5 s, on the fifth tick.
                    if (poked || nowMs - lastTickMs >= 3000) {
                        pokeRequested = false
                        lastTickMs = nowMs
                        checkInbox(appCtx, since)
                        // Tras la primera vuelta la ventana pasa a los últimos 50 s.
                        since = CallSignaling.isoAgo(50)
                    }
                } catch (t: Throwable) {
                    // Any error, including a failed poll, only logs; the delay still runs and the
                    // loop continues.
                    Log.w("CallInbox", "vuelta del vigilante", t)
                }
                delay(700)
            }
        }
    }

    /** Adelanta la siguiente consulta del buzón. */
    fun poke() { pokeRequested = true }

    /**
     * Una sola consulta del buzón, con una ventana de 50 s atrás.
     */
    suspend fun pollOnce(context: Context) {
        checkInbox(context.applicationContext, CallSignaling.isoAgo(50))
    }

    internal suspend fun checkInbox(appCtx: Context, since: String) {
        // Sin sesión no hay buzón que consultar.
        val profileId = SessionStore.getProfileId(appCtx) ?: return
        val username = SessionStore.getUsername(appCtx) ?: return

        // Rings may be refetched within the look-back window, which is why seenIds filters
        // duplicates below.
        val signals = CallSignaling.fetchSignals(username, since)

        for (signal in signals) {
            if (signal.type != "ring") continue

            // Cada ring se procesa una sola vez por id.
            val fresh = synchronized(seenIds) {
                val isNew = seenIds.add(signal.id)
                // When the 201st id is added, the 100 oldest are dropped, leaving 101, so
                // long-past ids can be forgotten.
                if (isNew && seenIds.size > 200) {
                    // Recorte por antigüedad (LinkedHashSet mantiene insertion order).
                    val it = seenIds.iterator()
                    var dropped = 0
                    while (it.hasNext() && dropped < 100) {
                        it.next()
                        it.remove()
                        dropped++
                    }
                }
                isNew
            }
            // The ring is deleted before the self and blocked checks, so ignored rings are also
            // removed from the inbox.
            if (!fresh) continue

            // El ring se borra del buzón en cuanto se ve.
            CallSignaling.deleteSignal(signal.id)

            val from = signal.from_user
            // Blank senders and rings from the user's own username are skipped.
            if (from.isBlank() || from == username) continue
            if (LocalStore.isBlockedUsername(appCtx, profileId, from)) continue

            // Ya hay una llamada en curso: se rechaza como ocupado.
            if (CallActivity.inCall) {
                // The caller receives a reject with a busy payload instead of a second incoming
                // call.
                CallSignaling.sendSignal(username, from, "reject", "{\"busy\":true}")
                continue
            }

            // Datos del ring: video (sí salvo "false") y sala.
            val videoAttr = runCatching { signal.payload["video"]?.jsonPrimitive?.content }
                .getOrNull()
            // A missing or unreadable video field yields null, which is not "false", so the call
            // defaults to video.
            val video = videoAttr != "false"
            val roomAttr = runCatching { signal.payload["room"]?.jsonPrimitive?.content }
                .getOrNull().orEmpty()

            val caller = runCatching { ChatRepository.findProfileByUsername(from) }.getOrNull()
            // If the profile lookup fails or the display name is blank, the name falls back to "@"
            // plus the username.
            val name = caller?.display_name?.takeIf { it.isNotBlank() } ?: "@$from"

            try {
                if (LandaVoApp.foreground) {
                    // App visible: se abre directamente la pantalla de llamada.
                    appCtx.startActivity(CallActivity.intentIncoming(appCtx, from, name, video, roomAttr))
                } else {
                    // En segundo plano: timbre y notificación de llamada entrante.
                    runCatching { CallRinger.start(appCtx) }
                    // The ringer is wrapped so a ringer failure still lets the notification and
                    // trail entry go out.
                    NotificationHelper.showIncomingCall(appCtx, from, name, video)
                    LocalStore.pushTrail(
                        appCtx,
                        "Llamada detectada por el buzón (@$from) — timbre iniciado",
                    )
                }
            } catch (e: Throwable) {
                // Un fallo al presentar esta llamada no corta el resto del buzón.
                Log.w("CallInbox", "no se pudo presentar la entrante", e)
            }
        }
    }
}
