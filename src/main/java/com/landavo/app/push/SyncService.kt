/*
 * Keeps a foreground service alive for a bounded time while a profile is signed in, watching for
 * new message and call-signal rows through a realtime channel plus backup polling. onStartCommand
 * opens the RealtimeClient and posts the message poll, the call inbox poll and a stop timer on one
 * main-looper Handler, while network work runs in a shared IO coroutine scope. pollMessages
 * fetches recent rows for this profile, notifies each unseen one from a non-blocked sender, then
 * marks rows from others as delivered. Every way a run ends clears the handler callbacks and
 * re-arms the watchdog alarm, so the service keeps returning as short watchdog runs.
 */
package com.landavo.app.push

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.landavo.app.LandaVoApp
import com.landavo.app.R
import com.landavo.app.call.CallInbox
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.RealtimeClient
import com.landavo.app.data.SessionStore
import com.landavo.app.notify.NotificationHelper
import com.landavo.app.ui.ChatListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Servicio en primer plano que mantiene un canal de tiempo real y dos
 * chequeos periodicos (que se saltan con la app en primer plano):
 *  - MENSAJES: cada 5 min
 *  - LLAMADAS: cada 15 s
 *
 * Cada arranque se apaga solo tras MAX_RUN_MS (WATCHDOG_RUN_MS si lo lanzo
 * el watchdog) y al apagarse reprograma el watchdog para dentro de
 * WATCHDOG_INTERVAL_MS. Con START_NOT_STICKY, si Android mata el servicio,
 * queda muerto sin despertarse solo.
 */
class SyncService : Service() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other poll coroutines sharing this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * All three runnables run on the main looper, so their posting and removal happen on one
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Canal de tiempo real: avisa al instante ante una fila nueva.
    private var realtime: RealtimeClient? = null
    /**
     * Read once in onCreate; blank means no session and every start stops immediately.
     */
    private var meId = ""
    /**
     * Starts at creation time, so messages created before this service instance are never notified
     * by it.
     */
    private var msgSince = 0L
    private var msgPollBusy = false
    // Tope de UNA corrida: al vencer, el servicio se apaga.
    private val stopRunnable = Runnable { stopSelfBounded() }

    /**
     * Insertion-ordered ids already shown by this instance; it lives only in memory and empties
     * when the service is recreated.
     */
    private val notifiedMsgIds = linkedSetOf<String>()

    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannels(this)
        meId = SessionStore.getProfileId(this).orEmpty()
        msgSince = System.currentTimeMillis()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (meId.isBlank()) { stopSelf(); return START_NOT_STICKY }
        // The fixed id 9002 means repeated starts update the same ongoing notification instead of
        // adding new ones.
        startForeground(NotificationHelper.SYNC_NOTIFICATION_ID, syncNotification())
        // Deja constancia de si los avisos pueden mostrarse.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        LocalStore.pushTrail(
            this,
            "Avisos: permiso=${if (granted) "SÍ" else "NO"}, " +
                "en la app=${LocalStore.notifEnabled(this)}",
        )
        // Abrir el canal directo: los cambios llegan al instante.
        realtime?.stop()
        // The previous client was stopped just above, so repeated onStartCommand calls leave only
        // one open channel.
        val client = RealtimeClient(
            onEvent = { table, type ->
                if (type == "INSERT") {
                    if (table == "messages") {
                        // A message insert only triggers the same poll, which is dropped if one is
                        // running or the app is in foreground; the 5 min backup poll covers what
                        // is missed.
                        pollMessages()
                    } else if (table == "call_signals") {
                        scope.launch { runCatching { CallInbox.pollOnce(this@SyncService) } }
                    }
                }
            },
            onStateChange = { st ->
                LocalStore.pushTrail(this@SyncService, "Línea directa: $st")
            },
        )
        client.start()
        realtime = client
        // Mensajes por sondeo de respaldo, cada MSG_MS.
        handler.removeCallbacks(msgRunnable)
        // Removing before posting keeps a single pending chain per runnable; without it every
        // extra start would add another self-reposting loop.
        handler.postDelayed(msgRunnable, MSG_MS)
        // Llamadas: primer chequeo de la bandeja a los 5 s, luego cada CALL_MS.
        handler.removeCallbacks(callRunnable)
        handler.postDelayed(callRunnable, 5_000L)
        // Tope de ESTA corrida: mas corto si la lanzo el watchdog.
        val maxRun = if (intent != null && intent.getBooleanExtra(EXTRA_WATCHDOG, false)) {
            WATCHDOG_RUN_MS
        } else {
            MAX_RUN_MS
        }
        // Each start resets the timer from now: a normal start gives 2,700,000 ms, a watchdog
        // start 360,000 ms, even if an earlier run had more time left.
        handler.removeCallbacks(stopRunnable)
        handler.postDelayed(stopRunnable, maxRun)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        realtime?.stop(); realtime = null
        handler.removeCallbacks(msgRunnable)
        handler.removeCallbacks(callRunnable)
        handler.removeCallbacks(stopRunnable)
        // Also reached after stopSelfBounded, so the alarm is set twice; the equal PendingIntent
        // makes the second call replace the first.
        scheduleWatchdog(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun stopSelfBounded() {
        realtime?.stop(); realtime = null
        handler.removeCallbacks(msgRunnable)
        handler.removeCallbacks(callRunnable)
        handler.removeCallbacks(stopRunnable)
        // Removes the ongoing notification before stopping; runCatching absorbs any failure so
        // stopSelf still runs.
        runCatching { @Suppress("DEPRECATION") stopForeground(STOP_FOREGROUND_REMOVE) }
        // Reagendar el watchdog antes de parar.
        scheduleWatchdog(this)
        stopSelf()
    }

    /**
     * Called by the system when the foreground time limit runs out; both overloads end the run the
     * same bounded way.
     */
    override fun onTimeout(startId: Int) { stopSelfBounded() }
    override fun onTimeout(startId: Int, fgsType: Int) { stopSelfBounded() }

    private val msgRunnable = object : Runnable {
        // Reposts itself after each poll, so the loop continues until stopSelfBounded or onDestroy
        // removes it.
        override fun run() { pollMessages(); handler.postDelayed(this, MSG_MS) }
    }

    private val callRunnable = object : Runnable {
        // Con la app en primer plano no se sondea la bandeja desde aqui.
        override fun run() {
            if (!LandaVoApp.foreground) {
                scope.launch { runCatching { CallInbox.pollOnce(this@SyncService) } }
            }
            // Reposted even while in foreground, so checks resume on their own once the app goes
            // to background.
            handler.postDelayed(this, CALL_MS)
        }
    }

    private fun pollMessages() {
        // The busy flag stops realtime and timer triggers from running overlapping queries.
        if (LandaVoApp.foreground || msgPollBusy) return
        msgPollBusy = true
        scope.launch {
            try {
                // The cutoff is captured before the request, so every row is judged against the
                // value the query used.
                val since = msgSince
                // Asks for rows addressed to this profile created after the cutoff, newest first,
                // at most 20; if 25 arrive between polls, only the 20 newest are seen.
                val rows = AppwriteClient.restGet(
                    "/rest/v1/messages" +
                        "?receiver_id=eq.$meId&created_at=gt.${ChatRepository.isoFromMs(since)}" +
                        "&select=id,sender_id,receiver_id,kind,body,created_at,delivered_at,read_at" +
                        "&order=created_at.desc&limit=20",
                )
                // PRIMERO notificar lo nuevo, DESPUES estampar entregado.
                for (m in rows) {
                    val id = m["id"]?.jsonPrimitive?.content ?: continue
                    val created = ChatRepository.parseIso(
                        m["created_at"]?.jsonPrimitive?.content,
                    )
                    // A row must be newer than the client-side cutoff and not already shown by
                    // this instance, so a realtime poll and a timer poll never notify the same id
                    // twice here.
                    if (created <= msgSince || id in notifiedMsgIds) continue
                    val from = m["sender_id"]?.jsonPrimitive?.content ?: continue
                    if (from == meId) continue
                    val kind = m["kind"]?.jsonPrimitive?.content ?: "text"
                    val body = m["body"]?.jsonPrimitive?.content
                    val peer = ChatRepository.getPeerProfile(from) ?: continue
                    if (LocalStore.isBlockedUsername(this@SyncService, meId, peer.username)) {
                        continue
                    }
                    notifiedMsgIds += id
                    // When the 201st id is added, the set is rebuilt with only the 100 most
                    // recently inserted ids, bounding memory.
                    if (notifiedMsgIds.size > 200) {
                        val keep = notifiedMsgIds.toList().takeLast(100)
                        notifiedMsgIds.clear()
                        notifiedMsgIds.addAll(keep)
                    }
                    // Si ya se aviso este mismo id, no duplicar.
                    if (NotificationHelper.alreadyNotified(id)) continue
                    // The sender name falls back to @username when display_name is null or blank.
                    NotificationHelper.showMessage(
                        this@SyncService,
                        title = peer.display_name?.takeIf { it.isNotBlank() } ?: "@${peer.username}",
                        kind = kind,
                        body = body,
                        peerId = from,
                        groupId = null,
                        tag = "chat:$from",
                        messageId = id,
                    )
                }
                // Estampar entregado lo recibido de otros que aun no lo estaba.
                val deliverable = rows
                    .filter {
                        // Applies to every fetched row, including those skipped above for being
                        // blocked or already seen; both a missing delivered_at key and JSON null
                        // count as undelivered.
                        it["sender_id"]?.jsonPrimitive?.content.let { s -> s != null && s != meId } &&
                            it["delivered_at"].let { d -> d == null || d is JsonNull }
                    }
                    .mapNotNull { it["id"]?.jsonPrimitive?.content }
                // A failed update is ignored; a later poll retries only rows still returned by its
                // query.
                if (deliverable.isNotEmpty()) runCatching { ChatRepository.markDelivered(deliverable) }
                // El corte nunca retrocede.
                msgSince = maxOf(msgSince, since)
            } catch (_: Throwable) {
                // se reintenta en el siguiente ciclo
            }
            // Runs after both the normal and the catch path, so an error never leaves polling
            // locked.
            msgPollBusy = false
        }
    }

    private fun syncNotification(): Notification {
        // Tapping the ongoing notification opens the chat list; CLEAR_TOP brings an existing
        // instance forward.
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, ChatListActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, NotificationHelper.CHANNEL_SYNC)
            .setSmallIcon(R.drawable.ic_stat_landavo)
            .setContentTitle("LandaVo activo")
            .setContentText("Escuchando mensajes")
            .setContentIntent(tap)
            .setOngoing(true)
            .build()
    }

    companion object {
        // Vida maxima de una corrida normal.
        const val MAX_RUN_MS = 45L * 60 * 1000
        // Vida de una corrida lanzada por el watchdog.
        const val WATCHDOG_RUN_MS = 6L * 60 * 1000
        // Sondeo de mensajes de respaldo al canal de tiempo real.
        const val MSG_MS = 300_000L
        // Sondeo de la bandeja de llamadas.
        const val CALL_MS = 15_000L
        // Intervalo del despertador del watchdog.
        const val WATCHDOG_INTERVAL_MS = 30L * 60 * 1000

        // Extra del intent que marca una corrida lanzada por el watchdog.
        const val EXTRA_WATCHDOG = "landavo.watchdog"

        /**
         * Sends no watchdog extra, so the run lasts MAX_RUN_MS; any failure to start is swallowed.
         */
        fun start(context: Context) {
            val intent = Intent(context, SyncService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (_: Throwable) {
                // best-effort
            }
        }

        /**
         * stopService leads to onDestroy, which re-arms the watchdog, so while a session exists
         * stopping does not end the alarm cycle.
         */
        fun stop(context: Context) {
            try { context.stopService(Intent(context, SyncService::class.java)) }
            catch (_: Throwable) {}
        }

        // Lanza una corrida corta del servicio, marcada como del watchdog.
        fun startWatchdog(context: Context) {
            // Sin sesion, ningun servicio.
            if (SessionStore.getProfileId(context) == null) return
            // The extra makes onStartCommand choose WATCHDOG_RUN_MS as this run's limit.
            val intent = Intent(context, SyncService::class.java)
                .putExtra(EXTRA_WATCHDOG, true)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (_: Throwable) {
            }
        }

        // Programa WatchdogReceiver para dentro de WATCHDOG_INTERVAL_MS.
        fun scheduleWatchdog(context: Context) {
            // Sin sesion no se reagenda.
            if (SessionStore.getProfileId(context) == null) return
            try {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Request code 9271 with the same intent yields an equal PendingIntent each time,
                // so rescheduling updates one alarm instead of stacking several.
                val pi = PendingIntent.getBroadcast(
                    context, 9271,
                    Intent(context, WatchdogReceiver::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // RTC_WAKEUP wakes the device and setAndAllowWhileIdle lets the alarm fire in
                // Doze, though the timing is inexact; a run ending now is followed by one about 30
                // minutes later.
                am.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + WATCHDOG_INTERVAL_MS,
                    pi,
                )
            } catch (_: Throwable) {
                // best-effort
            }
        }
    }
}
