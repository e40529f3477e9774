/*
 * Shows one conversation, either one-to-one (a peer id) or a group (a group id), and keeps it
 * current. It loads messages from ChatRepository and uses a realtime channel that schedules
 * incremental loads, with a slow timed refresh as backup. Outgoing text, voice and file messages
 * are first added to the pending list and shown at once. mergePending later absorbs each one into
 * its matching server row, and settleSent swaps it in directly on confirmation. Every loaded list
 * passes through applyLoaded, which advances lastCreatedMs, plays tones only for unseen ids, marks
 * delivery and reading, merges pending copies and refreshes the adapter. The radio button runs a
 * hold-to-record state machine (recording, locked, cancel-armed) and broadcasts start and stop
 * events that other devices show in a live bar.
 */
package com.landavo.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.InputFilter
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landavo.app.AppLock
import com.landavo.app.LandaVoApp
import com.landavo.app.R
import com.landavo.app.call.CallActivity
import com.landavo.app.data.AppTheme
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatMessage
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.RealtimeClient
import com.landavo.app.data.SessionStore
import com.landavo.app.data.TonePlayer
import com.landavo.app.data.VoiceSanitizer
import com.landavo.app.notify.NotificationHelper
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Needs a logged-in profile and, in the starting intent, either EXTRA_GROUP_ID or EXTRA_PEER_ID.
 * The group id decides the mode: isGroup is true whenever EXTRA_GROUP_ID is present, even if a
 * peer id is passed as well.
 */
class ChatActivity : AppCompatActivity() {

    private lateinit var rvMessages: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView
    internal lateinit var tvTitle: TextView
    internal lateinit var tvSubtitle: TextView
    private lateinit var tvAvatar: TextView
    internal lateinit var ivAvatarPhoto: ImageView
    /**
     * An empty value means there is no photo, and the header tap in bindViews then does nothing.
     */
    internal var headerPhotoUrl: String = ""   // foto de perfil del otro, para ampliarla
    private lateinit var etMessage: EditText
    private lateinit var ivWallpaper: ImageView
    internal lateinit var adapter: MessageAdapter

    /**
     * Set from SessionStore in onCreate before any view or load runs; every repository call, lock
     * check and block check in this class is keyed by it.
     */
    internal var meId: String = ""
    /**
     * In one-to-one mode onCreate finishes the activity when this is null or blank, so the
     * peerId!! calls in non-group branches can rely on it.
     */
    internal var peerId: String? = null        // chat 1 a 1
    private var groupId: String? = null       // chat de grupo
    internal var isGroup: Boolean = false
    /**
     * Used for blocking, reporting, call fallback and peer notification; when it is null those
     * menu actions and notifications are skipped.
     */
    internal var peerUsername: String? = null
    private var chatTitle: String = ""
    /**
     * The last list handed to the adapter, pending copies included. Callers use messages.filter {
     * !it.pending } whenever they need only the server rows.
     */
    private var messages: List<ChatMessage> = emptyList()
    /**
     * An entry leaves this list when settleSent confirms it, when its send fails, or when
     * mergePending finds a matching server row.
     */
    private val pending = ArrayList<ChatMessage>()  // mensajes en envío (optimistas)
    internal var groupOtherIds: List<String> = emptyList()   // miembros del grupo (excepto yo)
    internal var groupNames: Map<String, String> = emptyMap()

    /** IDs de mensajes ya vistos en este hilo (para avisar SOLO los mensajes nuevos). */
    private val knownThreadMsgIds = LinkedHashSet<String>()
    /**
     * Stays false until the first applyLoaded, so the messages already present when the chat opens
     * are recorded without playing any tone.
     */
    private var threadBaselineReady = false

    private lateinit var recBar: LinearLayout
    private lateinit var tvRecTime: TextView
    private lateinit var liveBar: LinearLayout
    private lateinit var tvLiveRadio: TextView
    /**
     * Created and started in onCreate, restarted in onResume, and stopped in onStop and onDestroy.
     * sendRadioLive quietly does nothing while it is null.
     */
    private var realtime: RealtimeClient? = null
    /**
     * Holds the sender whose start event is currently shown. A stop event is obeyed only from this
     * sender, and hideLiveBar resets it to null.
     */
    private var liveFromId: String? = null   // quién está transmitiendo ahora
    /**
     * Time of the last radio alert sound, used for the 5-second per-sender quiet period in
     * handleRadioLive.
     */
    private var liveAlertAtMs = 0L
    /**
     * Posted 60 s after each start event, so the live bar clears itself even if no stop ever
     * arrives.
     */
    private val liveHideRunnable = Runnable { hideLiveBar() }

    /** Botón Radio solo-mantener-presionado que se puede CANCELAR arrastrando. */
    private lateinit var btnRadio: Button
    /**
     * True from a successful recorder start until finishRadioRecording. Every touch and button
     * branch checks it so that a recording is never finished twice.
     */
    private var radioRecording = false
    /**
     * Set while the finger is dragged far enough to the left. It changes what lifting the finger
     * does (discard instead of send) and the look of the button.
     */
    private var radioCancelArmed = false
    /**
     * Set after an upward drag. The finger can then leave the button and the touch events stop
     * ending the recording; only the send and discard buttons in the record bar finish it.
     */
    private var radioLocked = false
    /**
     * Raw screen coordinates from ACTION_DOWN; drag distances in onRadioTouch are measured from
     * these.
     */
    private var radioDownX = 0f
    private var radioDownY = 0f
    private val recorder = VoiceRecorder()
    /**
     * A main-thread handler shared by the backup refresh, the voice ticker, the live bar timeout,
     * radio events and the realtime debounce. Its removeCallbacks calls target single runnables,
     * so these jobs never cancel each other.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Hora del último mensaje cargado: los refrescos traen SOLO los nuevos. */
    private var lastCreatedMs = 0L
    /**
     * Merges a burst of realtime events into one load. The first event sets the flag and posts a
     * load for 400 ms later, and the events that arrive before then are dropped.
     */
    private var incrementalQueued = false

    /**
     * A separate handler just for the recording clock, so stopping the clock cannot remove any of
     * the other jobs.
     */
    private val recTimerHandler = Handler(Looper.getMainLooper())
    private val recTimerRunnable = object : Runnable {
        override fun run() {
            // Elapsed time is turned into seconds for formatDuration; for example 65,300 ms
            // becomes 65.3.
            tvRecTime.text = ChatRepository.formatDuration(recorder.elapsedMs() / 1000.0)
            // Repeats every 250 ms until finishRadioRecording removes it.
            recTimerHandler.postDelayed(this, 250)
        }
    }

    /** Tique rápido que mueve en vivo la barra de progreso y los segundos del audio. */
    private val voiceTicker = object : Runnable {
        override fun run() {
            // The ticker stops on its own once playback is no longer active.
            // VoicePlayer.onStateChange in setupInput starts it again.
            if (VoicePlayer.isPlaying) {
                // Redraws every bubble so that the progress bar and the seconds of the playing
                // message move.
                adapter.notifyDataSetChanged()
                handler.postDelayed(this, 500)
            }
        }
    }

    /** Refresco automático: respaldo de los avisos en tiempo real. */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            // When lastCreatedMs is still 0, loadThreadNew falls back to a full load.
            loadThreadNew()
            // Reschedules itself. onPause removes it, and onResume posts it again with a full
            // delay, so it runs only while the screen is in front.
            handler.postDelayed(this, BACKUP_REFRESH_MS)
        }
    }

    // "photo" | "video" | "doc" — qué eligió la persona en el menú 📎
    private var pendingFileKind: String = "photo"

    /**
     * The theme id in force when the views were built. onResume compares it with the current one
     * to decide whether to recreate.
     */
    private var appliedThemeId: String = ""

    /**
     * Result launchers are registered as field initializers so they exist before the activity
     * starts. A null uri means the picker was closed without a choice.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) onFilePicked(uri, pendingFileKind)
    }

    /** Elegir una imagen del teléfono para el fondo de los chats. */
    private val pickWallpaper = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) saveWallpaper(uri)
    }

    /**
     * Granting permission does not start a recording; the user has to press the radio button
     * again, as the toast says.
     */
    private val requestMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            Toast.makeText(this, R.string.chat_mic_denied, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(
                this,
                "Ya puedes: mantén presionado el botón de radio para hablar",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The order matters: theme, session check, intent parsing, views, then loading and the
     * realtime channel. The early returns finish before setContentView, so later lifecycle
     * callbacks may run with unbound views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView, so the inflated views pick up the theme.
        AppTheme.applyTo(this)
        appliedThemeId = AppTheme.currentId(this)

        val profileId = SessionStore.getProfileId(this)
        // Without a stored profile there is no meId, so the user is sent to login and this screen
        // closes.
        if (profileId == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }
        meId = profileId

        peerId = intent.getStringExtra(EXTRA_PEER_ID)
        groupId = intent.getStringExtra(EXTRA_GROUP_ID)
        isGroup = groupId != null
        chatTitle = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // A one-to-one chat without a peer has nothing to load, so it closes at once.
        if (!isGroup && peerId.isNullOrBlank()) { finish(); return }

        setContentView(R.layout.activity_chat)
        // bindViews must come before applyTheme and setupRecyclerView, because both of them use
        // the bound views. setupRecyclerView must come before any load, because applyLoaded writes
        // to the adapter.
        bindViews()
        applyTheme()
        setupHeader()
        setupRecyclerView()
        setupInput()
        if (isGroup) loadGroupInfo()

        // The lock key is "grp:<id>" for groups and the bare peer id for one-to-one chats. This
        // differs from conversationKey, which uses "chat:<id>".
        val chatKey = if (isGroup) "grp:$groupId" else peerId!!
        // A chat stays locked only if it is marked locked and has not been unlocked in
        // AppLock.unlockedChats yet. While it is locked, no thread load starts here.
        val locked = isChatStillLocked(chatKey)
        if (locked) askChatUnlock(chatKey) else loadThread(showLoading = true)

        // Canal en vivo: cambios en los mensajes (carga incremental) y avisos de radio.
        val client = RealtimeClient(
            { table, _ ->
                if ((table == "messages" || table == "group_messages") && !incrementalQueued) {
                    // Example: five message-table events within 400 ms lead to a single
                    // loadThreadNew when the delay runs out.
                    incrementalQueued = true
                    handler.postDelayed({
                        incrementalQueued = false
                        loadThreadNew()
                    }, 400)
                }
            },
            { },
            { ev, payload ->
                if (ev == "radio_live") handler.post { handleRadioLive(payload) }
            }
        )
        realtime = client
        // The channel is started even while the unlock dialog is showing; loadThreadNew loads
        // nothing from its events until the chat is unlocked.
        client.start()
    }

    /** Etiqueta única de ESTA conversación (la usan los avisos). */
    internal val conversationKey: String
        get() = if (isGroup) "grp:$groupId" else "chat:$peerId"

    /**
     * onResume runs after onCreate and on every return to this screen.
     */
    override fun onResume() {
        super.onResume()
        // Si cambió el tema (ej. desde Ajustes), reabrimos con los colores nuevos.
        if (appliedThemeId.isNotEmpty() && AppTheme.currentId(this) != appliedThemeId) {
            recreate()
            return
        }
        // Solo limpia el aviso de ESTE chat si NO está bloqueado (si lo está, no muestra mensajes).
        val key = if (isGroup) "grp:$groupId" else peerId ?: ""
        // Same lock test as onCreate. The notification is cleared, and openChatKey set, only when
        // the messages are actually visible.
        if (!isChatStillLocked(key)) {
            // onPause clears this only if it still holds this conversation's key, so a value set
            // by another chat is left as it is.
            LandaVoApp.openChatKey = conversationKey
            NotificationHelper.cancelConversation(this, conversationKey)
        }
        // The first backup refresh comes a full BACKUP_REFRESH_MS after resuming, not at once.
        handler.postDelayed(refreshRunnable, BACKUP_REFRESH_MS)
        // Restarts the channel that onStop suspended.
        realtime?.start()
    }

    override fun onPause() {
        super.onPause()
        // Salir del chat = dejar de silenciar sus avisos.
        if (LandaVoApp.openChatKey == conversationKey) LandaVoApp.openChatKey = null
        // Both repeating jobs stop while the screen is not in front.
        handler.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(voiceTicker)
        // Clears any live-radio state, so a stale "on the radio" bar is not shown when the user
        // comes back.
        hideLiveBar()
        // The heartbeat runs in lifecycleScope and is tied to this activity's lifecycle.
        lifecycleScope.launch { ChatRepository.heartbeat(meId) }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the chat ends a radio recording here, while the channel can still send its stop
        // event.
        if (isFinishing) finishRadioRecording(false)
        // Al salir de la pantalla suspendemos el canal en vivo.
        realtime?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the channel again in case onStop was skipped.
        realtime?.stop()
        // VoicePlayer outlives this activity. Dropping the callback keeps the player from calling
        // into a destroyed screen, because the lambda captures this activity.
        VoicePlayer.onStateChange = null
        // Si el usuario salió mientras graba, descartamos la grabación (y paramos su reloj).
        finishRadioRecording(false)
        if (recorder.isRecording) recorder.discard()
    }

    /**
     * Returns null in one-to-one mode; otherwise it starts the group lookup and returns at once.
     */
    private fun loadGroupInfo() = groupId?.let { gid ->
        lifecycleScope.launch { LoadGroupInfo(gid, this@ChatActivity)() }
    }

    /**
     * Reloads the whole thread from the server. It is used on open, after unlocking or changing a
     * block, and as the fallback of loadThreadNew.
     */
    internal fun loadThread(showLoading: Boolean) {
        if (showLoading) progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // Groups load by group id alone. One-to-one threads need both ids.
                val real = if (isGroup) {
                    ChatRepository.loadGroupThread(groupId!!)
                } else {
                    ChatRepository.loadThread(meId, peerId!!)
                }
                // filterBlocked runs before applyLoaded, so hidden messages never enter the
                // seen-id set, the read marking or the list. In groups it drops messages from any
                // blocked sender; in one-to-one chats it drops the peer's messages if the peer is
                // blocked. My own messages are always kept.
                applyLoaded(filterBlocked(real))
            } catch (e: Exception) {
                // On failure the list already on screen is left alone; the error text appears only
                // when nothing is shown yet.
                progress.visibility = View.GONE
                if (adapter.itemCount == 0) {
                    tvEmpty.text = getString(R.string.chat_load_error)
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    /** The lock test of onCreate, onResume and loadThreadNew: marked locked and not yet unlocked. */
    private fun isChatStillLocked(lockKey: String) =
        LocalStore.isChatLocked(this, meId, lockKey) && lockKey !in AppLock.unlockedChats

    /**
     * Carga SOLO los mensajes posteriores al último conocido y los fusiona en memoria
     * (para los refrescos automáticos).
     */
    private fun loadThreadNew() {
        // Same lock test as onCreate: while the chat is still locked (its unlock dialog showing),
        // realtime events and the backup refresh load nothing.
        if (isChatStillLocked(if (isGroup) "grp:$groupId" else peerId!!)) return
        // Without a known newest time, nothing limits the query, so it falls back to a full load.
        if (lastCreatedMs == 0L) { loadThread(false); return }
        // Traemos también los ~2 s anteriores por si llegaron desfasados.
        val iso = ChatRepository.isoFromMs(lastCreatedMs - 2000)
        lifecycleScope.launch {
            // Any failure becomes an empty list and is dropped quietly; the next realtime event or
            // backup refresh tries again.
            val newer = runCatching {
                if (isGroup) ChatRepository.loadGroupThreadSince(groupId!!, iso)
                else ChatRepository.loadThreadSince(meId, peerId!!, iso)
            }.getOrDefault(emptyList())
            if (newer.isEmpty()) return@launch
            // Starts from the server rows on screen, keyed by id. Pending copies are left out
            // here, and applyLoaded adds them back through mergePending.
            val map = messages.filter { !it.pending }.associateBy { it.id }.toMutableMap()
            var changed = false
            for (m in filterBlocked(newer)) {
                // Compares rows with ChatMessage equality. An id not yet in the map compares
                // against null and always counts as a change.
                if (map[m.id] != m) { map[m.id] = m; changed = true }
            }
            // When every returned row matches what is already shown, the adapter, the tones and
            // the read marking are all skipped.
            if (!changed) return@launch
            // Re-sorts by parsed creation time, because the map's order does not follow the
            // timeline.
            applyLoaded(map.values.sortedBy { ChatRepository.parseIso(it.created_at) })
        }
    }

    /** Fuera los chats de personas bloqueadas (silencioso, "tú no te enteras"). */
    private fun filterBlocked(real: List<ChatMessage>): List<ChatMessage> =
        if (isGroup) real.filter { it.sender_id == meId || !LocalStore.isBlockedId(this, meId, it.sender_id) }
        else real.filter { it.sender_id == meId || it.sender_id != peerId || !LocalStore.isBlockedId(this, meId, peerId) }

    /**
     * The only place where server rows reach the screen. The steps are: advance lastCreatedMs,
     * alert on new ids, trim the id set, mark delivered or read, merge pending copies, update the
     * adapter, then scroll and refresh presence.
     */
    private fun applyLoaded(real: List<ChatMessage>) {
        // lastCreatedMs only moves forward; an empty list, or one with only older rows, leaves it
        // as it is.
        real.maxOfOrNull { ChatRepository.parseIso(it.created_at) }?.let { if (it > lastCreatedMs) lastCreatedMs = it }
        // Avisos SOLO por mensajes NUEVOS que lleguen mientras estás en el chat
        // (los que ya estaban cargados al entrar no vuelven a sonar).
        if (threadBaselineReady) {
            // Every unseen id is recorded. A batch that holds both radio and text messages from
            // others plays only the radio alert, and at most one sound plays per batch.
            var alertRadio = false
            var alertText = false
            for (m in real) {
                if (m.id in knownThreadMsgIds) continue
                knownThreadMsgIds.add(m.id)
                // My own new messages are recorded so that they never count as new later, but they
                // never make a sound.
                if (m.sender_id == meId) continue
                if (m.isRadio()) alertRadio = true else alertText = true
            }
            if (alertRadio) RadioAlert.alert(this)
            else if (alertText) TonePlayer.playMsgTone(this)
        } else {
            // First load: every id is recorded as the baseline without sound, and later calls
            // alert only for ids outside it.
            real.forEach { knownThreadMsgIds.add(it.id) }
            threadBaselineReady = true
        }
        // The set keeps insertion order, so trimming keeps the newest entries. Example: once it
        // passes 400 entries, only the last 200 ids added remain, besides the ids of the rows just
        // loaded: every load hands in the whole thread, so those must stay known.
        if (knownThreadMsgIds.size > 400) {
            val keep = knownThreadMsgIds.toList().takeLast(200) + real.map { it.id }
            knownThreadMsgIds.clear(); knownThreadMsgIds.addAll(keep)
        }
        if (isGroup) {
            // Al abrir el grupo, marcar "leído" los mensajes de otros que aún no vimos.
            val unreadInGroup = real.any { it.sender_id != meId && meId !in it.read_by }
            // Checks the whole list handed in, not just new rows. While any message from someone
            // else lacks my id in read_by, each load marks the group read again.
            if (unreadInGroup) {
                lifecycleScope.launch { ChatRepository.markGroupRead(groupId!!, meId) }
            }
        } else {
            // Al recibir (aunque el chat esté abierto): marcar ENTREGADO los mensajes del otro.
            val undelivered = real.filter { it.sender_id != meId && it.delivered_at == null }.map { it.id }
            if (undelivered.isNotEmpty()) lifecycleScope.launch { MarkDelivered(undelivered)() }
            // Marcar LEÍDO lo que el otro envió y todavía no leímos.
            val hayNoLeido = real.any { it.sender_id == peerId && it.read_at == null }
            if (hayNoLeido) lifecycleScope.launch { ChatRepository.markRead(peerId!!, meId) }
        }
        // Pending copies are merged only after the alert and read logic, so they never count as
        // unseen or unread.
        val merged = mergePending(real)
        // Measured before the update, because once the adapter holds more items the last visible
        // position no longer reaches the end.
        val wasAtBottom = isAtBottom()
        messages = merged
        adapter.update(merged)
        tvEmpty.visibility = if (merged.isEmpty()) View.VISIBLE else View.GONE
        progress.visibility = View.GONE
        // Follows new messages only when the user was already at the bottom; otherwise the scroll
        // position is kept.
        if (wasAtBottom) scrollToBottom()
        // Presence applies only to one-to-one chats.
        if (!isGroup) updatePresence()
    }

    /** ¿El usuario está (casi) abajo, viendo lo más reciente? */
    private fun isAtBottom(): Boolean {
        // With no linear layout manager, the check counts as being at the bottom.
        val lm = rvMessages.layoutManager as? LinearLayoutManager ?: return true
        val last = lm.findLastVisibleItemPosition()
        // With nothing laid out, NO_POSITION also counts as the bottom. The last two rows count
        // too: with 10 items, a last visible position of 8 or 9 is true.
        return last == RecyclerView.NO_POSITION || last >= adapter.itemCount - 2
    }

    private fun scrollToBottom() {
        // Does nothing when the list is empty, because scrolling to position -1 is not valid.
        if (adapter.itemCount > 0) rvMessages.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Mensajes optimistas: se muestran al instante y se sustituyen solos cuando el
     * mensaje real confirma en el servidor (mismo remitente, tipo y contenido).
     */
    private fun mergePending(real: List<ChatMessage>): List<ChatMessage> {
        // With nothing pending, the server list is returned as it is.
        if (pending.isEmpty()) return real
        // Indexes into real that have already absorbed a pending copy, so that each server row
        // replaces at most one pending copy.
        val consumed = LinkedHashSet<Int>()
        val leftovers = ArrayList<ChatMessage>()
        // Rows already on screen confirmed their copies when they arrived, so none of them absorbs
        // a later copy (the same text sent twice within 30 s).
        val shownIds = messages.map { it.id }.toSet()
        for (p in pending) {
            // A match is my own message, not yet on screen, of the same kind, body and audio_url
            // (null counts as empty) created within 30 s of the pending copy. Example: a copy
            // stamped at 12:00:00.5 and a server row at 12:00:02 are 1.5 s apart and match.
            val match = real.indexOfFirst { r ->
                r.id !in shownIds &&
                    r.sender_id == meId &&
                    r.kind == p.kind &&
                    (r.body ?: "") == (p.body ?: "") &&
                    (r.audio_url ?: "") == (p.audio_url ?: "") &&
                    kotlin.math.abs(
                        ChatRepository.parseIso(r.created_at) - ChatRepository.parseIso(p.created_at)
                    ) < 30_000
            }
            // indexOfFirst always returns the earliest matching row. If that index is already
            // taken, this pending copy is kept as a leftover rather than tested against later
            // rows.
            if (match >= 0 && match !in consumed) consumed.add(match) else leftovers.add(p)
        }
        // After this step only unmatched copies stay pending, and the next merge tries them again.
        pending.clear()
        pending.addAll(leftovers)
        // Leftovers are placed among the server rows by creation time, not simply added at the
        // end.
        return (real + leftovers).sortedBy { ChatRepository.parseIso(it.created_at) }
    }

    /** Pide la presencia del otro. */
    private fun updatePresence() = peerId?.let { pid ->
        lifecycleScope.launch { updatePresenceFor(pid) }
    }

    /** Texto de "última vez": hoy, ayer o con fecha. */
    internal fun lastSeenText(ms: Long): String? {
        // A time of zero or less means unknown and gives null. The buckets go by elapsed time from
        // now: under 24 h gives the "today" text and 24 to 48 h the "yesterday" text. Anything
        // older gets the date; for example, 30 h ago gives "yesterday".
        if (ms <= 0) return null
        val now = System.currentTimeMillis()
        // Locale.US formats the time as, for example, "3:05 PM".
        val time = java.text.SimpleDateFormat("h:mm a", java.util.Locale.US)
        val diff = now - ms
        return when {
            diff < 86_400_000L -> getString(R.string.chat_last_seen_today, time.format(ms))
            diff < 2 * 86_400_000L -> getString(R.string.chat_last_seen_yesterday, time.format(ms))
            else -> getString(
                R.string.chat_last_seen_date,
                java.text.SimpleDateFormat("d/M/yyyy", java.util.Locale.US).format(ms),
                time.format(ms)
            )
        }
    }

    /** Pide la clave para desbloquear este chat. */
    private fun askChatUnlock(chatKey: String) {
        // A masked one-line field for the chat password.
        val field = EditText(this).apply {
            hint = getString(R.string.chat_unlock_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.chat_locked_title)
            .setMessage(R.string.chat_locked_message)
            .setView(field)
            .setPositiveButton(R.string.chat_unlock) { _, _ ->
                val typed = field.text.toString()
                // An empty username is passed on when the session has none.
                val username = SessionStore.getUsername(this) ?: ""
                // Checking the typed text and loading the thread are left to unlockChat, which
                // runs in lifecycleScope.
                lifecycleScope.launch { UnlockChat(username, typed, chatKey, this@ChatActivity)() }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    private fun bindViews() {
        // rvMessages and ivWallpaper are bound before applyWallpaper, because that method sets
        // their background and image.
        rvMessages = findViewById(R.id.rvMessages)
        ivWallpaper = findViewById(R.id.ivWallpaper)
        applyWallpaper()
        progress = findViewById(R.id.progressChat)
        tvEmpty = findViewById(R.id.tvChatEmpty)
        tvTitle = findViewById(R.id.tvChatTitle)
        tvSubtitle = findViewById(R.id.tvChatSubtitle)
        tvAvatar = findViewById(R.id.tvChatAvatar)
        ivAvatarPhoto = findViewById(R.id.ivChatAvatarPhoto)
        // Tocar la foto del encabezado la amplía a tamaño completo.
        findViewById<View>(R.id.flChatAvatar).setOnClickListener {
            // The viewer is titled with the current header text, or with chatTitle when the header
            // has no text.
            if (headerPhotoUrl.isNotEmpty()) AvatarLoader.openViewer(this, headerPhotoUrl, tvTitle.text?.toString() ?: chatTitle)
        }
        etMessage = findViewById(R.id.etMessage)
        recBar = findViewById(R.id.recBar)
        tvRecTime = findViewById(R.id.tvRecTime)
        liveBar = findViewById(R.id.liveBar)
        tvLiveRadio = findViewById(R.id.tvLiveRadio)
    }

    /** Aviso en vivo: alguien de este chat empezó o dejó de transmitir por radio. */
    private fun handleRadioLive(payload: JsonObject) {
        // Each field is read inside runCatching, so a missing or non-primitive value becomes null.
        // Without a phase the event is ignored.
        val phase = runCatching { payload["phase"]?.jsonPrimitive?.content }.getOrNull() ?: return
        val from = runCatching { payload["from"]?.jsonPrimitive?.content }.getOrNull()
        // Events without a sender, and echoes of my own broadcasts, are ignored.
        if (from == null || from == meId) return
        val fromName = runCatching { payload["fromName"]?.jsonPrimitive?.content }.getOrNull() ?: ""
        val to = runCatching { payload["to"]?.jsonPrimitive?.content }.getOrNull()
        val group = runCatching { payload["group"]?.jsonPrimitive?.content }.getOrNull()
        // In a group the event must name this group. In a one-to-one chat it must come from the
        // peer and be addressed to me.
        val forThisChat = if (isGroup) group == groupId else to == meId && from == peerId
        if (!forThisChat) return
        if (phase == "start") {
            val now = System.currentTimeMillis()
            // Un mismo emisor no vuelve a sonar antes de 5 s.
            val recentlyAlerted = liveFromId == from && now - liveAlertAtMs < 5000
            liveFromId = from
            if (!recentlyAlerted) {
                liveAlertAtMs = now
                RadioAlert.alert(this)
            }
            // Quotes were stripped from fromName by the sender. An empty name shows as a bare "@".
            tvLiveRadio.text = "@$fromName está en el radio…"
            liveBar.visibility = View.VISIBLE
            // Each start resets the 60-second timeout, so a long transmission with repeated start
            // events keeps the bar up.
            handler.removeCallbacks(liveHideRunnable)
            // Red de seguridad: si nunca llega el "stop", ocultamos sola.
            handler.postDelayed(liveHideRunnable, 60_000)
        } else if (phase == "stop" && liveFromId == from) {
            hideLiveBar()
        }
    }

    /**
     * Called from onPause, from the timeout and from stop events.
     */
    private fun hideLiveBar() {
        liveFromId = null
        // onCreate can finish before bindViews (no session or no peer), and onPause still runs
        // afterwards, so the view may not exist yet.
        if (::liveBar.isInitialized) liveBar.visibility = View.GONE
        handler.removeCallbacks(liveHideRunnable)
    }

    /** Colores del tema actual en encabezado, fondo, botón de enviar y caja de texto. */
    private fun applyTheme() {
        // The header, root background, send button and empty-state text always take the theme
        // colors. The message box changes only for dark themes.
        val t = AppTheme.current(this)
        findViewById<View>(R.id.headerChat).background = AppTheme.headerDrawable(t)
        findViewById<View>(R.id.rootChat).setBackgroundColor(t.bg)
        findViewById<Button>(R.id.btnSend).setTextColor(t.accent)
        tvEmpty.setTextColor(t.muted)

        // Caja de texto: en temas oscuros deja de ser blanca
        // y se funde con el fondo, con el borde sutil del tema.
        if (t.dark) {
            // Sizes are given in dp and converted to pixels with the screen density.
            val dens = resources.displayMetrics.density
            fun pill(fill: Int) = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Example: at density 3.0 the 20 dp corners become 60 px.
                cornerRadius = 20f * dens
                setColor(fill)
                // setStroke takes its width in pixels, so this border stays 1 px at every density.
                setStroke(1, t.divider)
            }
            // In light themes the layout's own box background is left unchanged.
            etMessage.background = pill(t.bubbleTheirs)
            etMessage.setTextColor(t.text)
            etMessage.setHintTextColor(t.muted)
        }
    }

    private fun setupHeader() {
        // The header buttons are wired once; showChatMenu builds its item list again on each tap.
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnChatMenu).setOnClickListener { showChatMenu() }
        tvTitle.text = chatTitle
        // Example: "  @ana " becomes "A". An empty or "@"-only title shows "?".
        tvAvatar.text = chatTitle.trim().trimStart('@').firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        // Solo en chats 1 a 1 hay botones de llamada.
        val btnVoice = findViewById<Button>(R.id.btnCallVoice)
        val btnVideo = findViewById<Button>(R.id.btnCallVideo)
        // Groups have no call buttons. Only one-to-one chats get listeners.
        if (isGroup) {
            btnVoice.visibility = View.GONE
            btnVideo.visibility = View.GONE
        } else {
            btnVoice.setOnClickListener { startCall(video = false) }
            btnVideo.setOnClickListener { startCall(video = true) }
        }
    }

    private fun startCall(video: Boolean) {
        // Without a peer id the call is dropped quietly.
        val pid = peerId ?: return
        // No se llama a un contacto bloqueado.
        if (!isGroup && LocalStore.isBlockedId(this, meId, pid)) {
            Toast.makeText(this, "Desbloquea a esta persona para llamarla", Toast.LENGTH_SHORT).show(); return
        }
        lifecycleScope.launch {
            // If the profile lookup throws, the call falls back to the username already known in
            // peerUsername.
            val peer = try { ChatRepository.getPeerProfile(pid) } catch (e: Throwable) { null }
            val username = peer?.username ?: peerUsername
            // Calls are refused when no username is known, or when it is one of the two listed
            // account names.
            if (username.isNullOrBlank() || username == "ecobot" || username == "novedades") {
                Toast.makeText(this@ChatActivity, "A este contacto no se le puede llamar", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The name shown in the call is the profile display name if it is not blank, then the
            // chat title, then "@username".
            val name = peer?.display_name?.takeIf { it.isNotBlank() } ?: chatTitle.ifBlank { "@$username" }
            startActivity(CallActivity.intentOutgoing(this@ChatActivity, username, name, video))
        }
    }

    /** Aplica (o quita) la imagen que la persona eligió como fondo de los chats. */
    private fun applyWallpaper() {
        // Without a chosen wallpaper, the image view is hidden and emptied, and the list gets the
        // doodle background.
        if (!ChatWallpaper.isSet(this)) {
            ivWallpaper.visibility = View.GONE
            ivWallpaper.setImageBitmap(null)
            rvMessages.background = ContextCompat.getDrawable(this, R.drawable.bg_chat_doodles)
            return
        }
        lifecycleScope.launch {
            // When the saved image cannot be loaded, the doodle background is used, just as when
            // none is set.
            val bmp = ChatWallpaper.loadBitmap(this@ChatActivity)
            if (bmp == null) {
                ivWallpaper.visibility = View.GONE
                rvMessages.background = ContextCompat.getDrawable(this@ChatActivity, R.drawable.bg_chat_doodles)
                return@launch
            }
            ivWallpaper.setImageBitmap(bmp)
            // Translúcida: se ve la imagen suave pero las burbujas siguen leyéndose.
            ivWallpaper.alpha = 0.62f
            ivWallpaper.visibility = View.VISIBLE
            // The list background is removed so the image view behind it shows through.
            rvMessages.background = null
        }
    }

    /** El usuario eligió una imagen → guardarla y aplicarla. */
    private fun saveWallpaper(uri: Uri) {
        lifecycleScope.launch {
            // Applied only when saving worked; otherwise the old background stays and a toast
            // reports the failure.
            if (ChatWallpaper.saveFromUri(this@ChatActivity, uri)) {
                applyWallpaper()
                Toast.makeText(this@ChatActivity, "Fondo de los chats actualizado 🖼️", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@ChatActivity, "No pude usar esa imagen como fondo.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Menú "⋮" del chat: bloquear con clave, bloquear persona, reporte local y fondo. */
    private fun showChatMenu() {
        // Uses the same lock key as onCreate: "grp:<id>" or the bare peer id.
        val chatKey = if (isGroup) "grp:$groupId" else peerId!!
        val locked = LocalStore.isChatLocked(this, meId, chatKey)
        val blocked = !isGroup && peerId != null && LocalStore.isBlockedId(this, meId, peerId!!)
        val items = ArrayList<String>()
        // items and actions are parallel lists. The dialog's index picks the label, and actions
        // maps it to a fixed code, so hidden entries do not shift the codes. Example: in a group
        // with a wallpaper set, the items give codes [0, 3, 4].
        val actions = ArrayList<Int>() // 0 bloqueo de chat, 1 bloqueo persona, 2 reporte, 3 wallpaper, 4 limpiar wallpaper, 5 crear grupo
        items.add(if (locked) "🔓 Quitar candado a este chat" else "🔒 Bloquear este chat con clave")
        actions.add(0)
        if (!isGroup) {
            items.add(if (blocked) "Desbloquear a @${peerUsername ?: ""}" else "🚫 Bloquear a esta persona")
            actions.add(1)
            items.add("⚠️ Reportar a esta persona")
            actions.add(2)
        }
        // En chat 1 a 1: crear un grupo nuevo encabezado por esta persona.
        if (!isGroup && peerId != null) {
            items.add("👥 Crear grupo")
            actions.add(5)
        }
        items.add("🖼️ Poner imagen de fondo en los chats")
        actions.add(3)
        if (ChatWallpaper.isSet(this)) {
            items.add("↩️ Quitar la imagen de fondo")
            actions.add(4)
        }
        AlertDialog.Builder(this)
            .setItems(items.toTypedArray()) { _, which ->
                val pname = peerUsername
                when (actions[which]) {
                    0 -> { // bloqueo por chat (candado con la clave de la app)
                        // Flips the stored lock state.
                        LocalStore.setChatLocked(this, meId, chatKey, !locked)
                        // A chat that was just locked is added to the unlocked set, so it stays
                        // open now and asks for the password only after AppLock.unlockedChats no
                        // longer holds it.
                        if (!locked) AppLock.unlockedChats.add(chatKey) // recién bloqueado, sigue visible ahora
                        Toast.makeText(this, if (!locked) "Chat bloqueado con tu clave 🔒" else "Candado quitado 🔓", Toast.LENGTH_SHORT).show()
                    }
                    // blocked was read when the menu opened, so this choice undoes the state that
                    // was shown.
                    1 -> if (!isGroup && pname != null) {
                        if (blocked) {
                            LocalStore.unblockUser(this, meId, pname)
                            Toast.makeText(this, "Desbloqueaste a @$pname ✅", Toast.LENGTH_SHORT).show()
                            // A full reload runs filterBlocked again, so the peer's messages come
                            // back.
                            loadThread(false)
                        } else {
                            LocalStore.blockUser(this, meId, pname, peerId)
                            Toast.makeText(this, "Bloqueaste a @$pname. No se entera; aquí no verás sus mensajes.", Toast.LENGTH_LONG).show()
                            // After blocking, the full reload removes the peer's messages from
                            // view.
                            loadThread(false)
                        }
                    }
                    // The report is kept only by LocalStore; the toast confirms it was saved.
                    2 -> if (!isGroup && pname != null) {
                        val input = EditText(this).apply { hint = "Motivo (opcional)" }
                        AlertDialog.Builder(this)
                            .setTitle("Reportar a @$pname")
                            .setMessage("El reporte es solo local: queda guardado en este teléfono (últimos 5 visibles en Ajustes).")
                            .setView(input)
                            .setPositiveButton("Reportar") { _, _ ->
                                LocalStore.addReport(this, meId, pname, input.text.toString())
                                Toast.makeText(this, "Reporte guardado.", Toast.LENGTH_SHORT).show()
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                    // The chosen image goes to saveWallpaper through the pickWallpaper callback.
                    3 -> pickWallpaper.launch("image/*")
                    4 -> {
                        // Clears the stored image, then reapplies, which brings the doodle
                        // background back.
                        ChatWallpaper.clear(this)
                        applyWallpaper()
                        Toast.makeText(this, "Fondo quitado: vuelven los garabatos.", Toast.LENGTH_SHORT).show()
                    }
                    5 -> createGroupFromChat()
                }
            }
            .show()
    }

    /** Crear un grupo nuevo con la persona de este chat como primer miembro. */
    private fun createGroupFromChat() {
        // Only available in one-to-one chats, where this peer becomes the first member.
        val pid = peerId ?: return
        val field = EditText(this).apply { hint = "Nombre del grupo"; maxLines = 1 }
        AlertDialog.Builder(this)
            .setTitle("Crear grupo")
            .setView(field)
            .setPositiveButton("Siguiente") { _, _ ->
                val name = field.text.toString().trim()
                // A blank name returns from the click handler. The dialog still closes, and the
                // user has to open the menu again.
                if (name.isEmpty()) {
                    Toast.makeText(this, "Escribe un nombre para el grupo.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Passes the trimmed name and the peer id on to member selection.
                pickGroupMembersFromChat(name, pid)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Elegir los miembros del grupo nuevo, con la persona de este chat. */
    internal fun pickGroupMembersFromChat(groupName: String, peer: String) {
        // Member selection runs in lifecycleScope with the group name and this peer.
        lifecycleScope.launch { pickGroupMembers(this@ChatActivity, peer, groupName) }
    }

    /** ¿Este chat es de una persona a la que el usuario bloqueó? */
    private fun isPeerBlocked(): Boolean =
        !isGroup && peerId != null && LocalStore.isBlockedId(this, meId, peerId!!)

    /**
     * Mantener presionado graba; arrastrar hacia arriba deja grabando sin el dedo,
     * arrastrar a la izquierda arma la cancelación.
     */
    private fun onRadioTouch(v: View, ev: MotionEvent): Boolean {
        // The return value tells Android whether the gesture is consumed. Returning false on
        // ACTION_DOWN means the rest of the gesture does not reach this listener.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new press while a locked recording is running is not consumed; that recording
                // ends only through the record bar buttons.
                if (recorder.isRecording) return false
                // Without microphone permission it asks for it and consumes nothing, so no
                // recording starts from this press.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestMic.launch(Manifest.permission.RECORD_AUDIO)
                    return false
                }
                // Raw screen coordinates are used, so drag distances stay correct even if the
                // button moves.
                radioDownX = ev.rawX
                radioDownY = ev.rawY
                radioCancelArmed = false
                radioLocked = false
                // Returns true even if startRadioRecording fails; radioRecording then stays false
                // and the later events return early.
                startRadioRecording()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // After locking, or when no recording started, move events change nothing. The
                // return value is true while a recording is running.
                if (!radioRecording || radioLocked) return radioRecording
                // The threshold is 70 dp; for example, at density 2.75 it is 192.5 px.
                val threshold = resources.displayMetrics.density * 70f
                // Dragging up is tested before dragging left, so a diagonal drag past both
                // thresholds locks instead of arming the cancel.
                if (radioDownY - ev.rawY > threshold) {
                    lockRadioRecording()
                    return true
                }
                // Arming is decided from the current position, so moving back to the right disarms
                // it. The button is repainted only when the state changes.
                val armed = radioDownX - ev.rawX > threshold
                if (armed != radioCancelArmed) {
                    radioCancelArmed = armed
                    paintRadioButton()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Lifting the finger after locking keeps recording; the send and discard buttons
                // finish it.
                if (radioLocked) return true
                if (!radioRecording) return false
                // Lifting the finger with cancel armed discards the recording and shows a toast;
                // otherwise the recording is sent.
                val cancel = radioCancelArmed
                finishRadioRecording(send = !cancel)
                if (cancel) Toast.makeText(this, "Radio cancelado", Toast.LENGTH_SHORT).show()
                radioCancelArmed = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (radioLocked) return true
                if (!radioRecording) return false
                // When the system takes the gesture away, the recording is always discarded.
                finishRadioRecording(send = false)
                radioCancelArmed = false
                return true
            }
            else -> return false
        }
    }

    private fun paintRadioButton() {
        // Three looks: live and armed shows the bin, live shows the microphone, and idle shows the
        // microphone on the normal background.
        when {
            radioRecording && radioCancelArmed -> {
                btnRadio.setBackgroundResource(R.drawable.bg_radio_btn_live)
                btnRadio.text = "🗑️"
            }
            radioRecording -> {
                btnRadio.setBackgroundResource(R.drawable.bg_radio_btn_live)
                btnRadio.text = "🎤"
            }
            else -> {
                btnRadio.setBackgroundResource(R.drawable.bg_radio_btn)
                btnRadio.text = "🎤"
            }
        }
    }

    private fun startRadioRecording() {
        try {
            // If the recorder fails to start, a toast is shown and no state changes, so the touch
            // branches see no recording.
            recorder.start(this, cacheDir)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.chat_rec_start_error, Toast.LENGTH_LONG).show()
            return
        }
        radioRecording = true
        recBar.visibility = View.VISIBLE
        // The send and discard buttons stay hidden until lockRadioRecording shows them.
        findViewById<Button>(R.id.btnRecSend).visibility = View.GONE
        findViewById<Button>(R.id.btnRecDiscard).visibility = View.GONE
        tvRecTime.text = "0:00"
        findViewById<CentellitasView>(R.id.centellitas).start()
        recTimerHandler.post(recTimerRunnable)
        paintRadioButton()
        // Other devices in this chat show the live bar after this start event.
        sendRadioLive("start")
    }

    /** Sigue grabando sin el dedo: aparecen los botones de enviar y descartar. */
    private fun lockRadioRecording() {
        // Ignored when nothing is recording or the recording is already locked.
        if (!radioRecording || radioLocked) return
        radioLocked = true
        radioCancelArmed = false
        findViewById<Button>(R.id.btnRecSend).visibility = View.VISIBLE
        findViewById<Button>(R.id.btnRecDiscard).visibility = View.VISIBLE
        // The button goes back to the idle look while recording goes on; the record bar shows the
        // recording state.
        paintRadioButtonIdleForLock()
        Toast.makeText(this, "Grabando sin el dedo: ➤ envía · 🗑️ cancela", Toast.LENGTH_SHORT).show()
    }

    private fun paintRadioButtonIdleForLock() {
        btnRadio.setBackgroundResource(R.drawable.bg_radio_btn)
        btnRadio.text = "🎤"
    }

    /** Avisa por el canal en vivo que empiezo o dejo de transmitir. */
    private fun sendRadioLive(phase: String) {
        // The JSON is built by hand. Double quotes are removed from the username so they cannot
        // end the string early. Example for a group:
        // {"phase":"start","from":"<me>","fromName":"ana","to":null,"group":"<gid>"}.
        val name = (SessionStore.getUsername(this) ?: "").replace("\"", "")
        // The unquoted null writes a JSON null. In a one-to-one chat the group field is null, and
        // in a group the to field is.
        val to = if (isGroup) "null" else "\"$peerId\""
        val group = if (isGroup) "\"$groupId\"" else "null"
        val json = "{\"phase\":\"$phase\",\"from\":\"$meId\",\"fromName\":\"$name\",\"to\":$to,\"group\":$group}"
        // When the channel does not exist, the broadcast is dropped.
        realtime?.sendBroadcast("radio_live", json)
    }

    private fun finishRadioRecording(send: Boolean) {
        // Guards against a second call, because both the touch events and the record bar buttons
        // can end a recording.
        if (!radioRecording) return
        radioRecording = false
        radioLocked = false
        radioCancelArmed = false
        // A stop event is broadcast whether the recording is sent or discarded.
        sendRadioLive("stop")
        // Duration and format are read before the recorder is stopped or discarded.
        val elapsedMs = recorder.elapsedMs()
        val mime = recorder.currentMime()
        // bytes is null after a discard, or when stop returns nothing; either way nothing is sent.
        val bytes = if (send) recorder.stop() else {
            recorder.discard()
            null
        }
        // Clock, sparkle view, record bar and button go back to idle before any send check, so a
        // rejected recording still clears the UI.
        recTimerHandler.removeCallbacks(recTimerRunnable)
        findViewById<CentellitasView>(R.id.centellitas).stop()
        recBar.visibility = View.GONE
        paintRadioButton()
        if (!send || bytes == null) return
        // Recordings shorter than one second are dropped with a toast.
        if (elapsedMs < VoiceRecorder.MIN_MS) {
            Toast.makeText(this, R.string.chat_voice_too_short, Toast.LENGTH_LONG).show()
            return
        }
        // Recordings over 6,000,000 bytes are refused.
        if (bytes.size > VoiceRecorder.MAX_BYTES) {
            Toast.makeText(this, R.string.chat_voice_too_big, Toast.LENGTH_LONG).show()
            return
        }
        // The recording must pass VoiceSanitizer; a null result is reported as damaged and not
        // sent.
        val clean = VoiceSanitizer.sanitize(bytes, mime)
        if (clean == null) {
            Toast.makeText(this, R.string.chat_voice_damaged, Toast.LENGTH_LONG).show()
            return
        }
        // The duration is rounded to tenths of a second. Example: 4,260 ms → rint(42.6) = 43 →
        // 4.3, giving {"d": 4.3, "r": 1}.
        val body = "{\"d\": ${Math.rint(elapsedMs / 100.0) / 10.0}, \"r\": 1}"
        // The block check comes after recording, so a recording to a blocked peer is made and then
        // refused.
        if (isPeerBlocked()) {
            Toast.makeText(
                this,
                "Tienes bloqueado a @${peerUsername ?: ""}. Desbloquéalo en Ajustes → Bloqueos para poder enviarle.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The temporary id uses the current time. The audio is inlined as a data URL so it can
        // play before any upload. The split drops mime parameters; for example,
        // "audio/ogg;codecs=opus" becomes "audio/ogg".
        val tmp = ChatMessage(
            "tmp-${System.currentTimeMillis()}", meId, if (isGroup) null else peerId, groupId,
            "voice", body, dataUrl(clean, mime.split(";")[0]), ChatRepository.nowIso(),
            pending = true
        )
        pending.add(tmp)
        // Rebuilds the view from the server rows plus all pending copies, leaving messages
        // unchanged until the server confirms.
        adapter.update(mergePending(messages.filter { !it.pending }))
        scrollToBottom()
        lifecycleScope.launch {
            try {
                // If the upload gives no URL, the audio goes out inline as a data URL instead.
                val url = uploadVoice(clean, mime) ?: dataUrl(clean, mime.split(";")[0])
                val inserted = if (isGroup) {
                    ChatRepository.sendGroupMessage(groupId!!, meId, "voice", body, url)
                } else {
                    ChatRepository.sendMessage(meId, peerId!!, "voice", body, url)
                }
                // On success the pending copy is replaced by the row the server returned.
                settleSent(tmp, inserted)
            } catch (e: Exception) {
                // On failure the pending copy is removed and the view is rebuilt without it.
                // Nothing is retried.
                pending.remove(tmp)
                adapter.update(mergePending(messages.filter { !it.pending }))
                Toast.makeText(this@ChatActivity, R.string.chat_send_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** El servidor confirmó el envío: cambia el mensaje optimista por el real. */
    private fun settleSent(tmp: ChatMessage, inserted: ChatMessage) {
        // A click sounds for every confirmed send, whatever the kind of message.
        TonePlayer.playSendClick(this)
        // Only one-to-one messages trigger a peer notification, and only when both usernames are
        // known.
        if (inserted.group_id == null) {
            val peerName = peerUsername
            val myName = SessionStore.getUsername(this)
            if (!peerName.isNullOrBlank() && !myName.isNullOrBlank()) {
                val kind = inserted.kind
                val body = inserted.body
                lifecycleScope.launch { notifySent(this@ChatActivity, myName, peerName, kind, body, inserted) }
            }
        }
        // The copy is removed here, so applyLoaded below does not merge it a second time.
        pending.remove(tmp)
        runCatching {
            // The confirmed row replaces any row with the same id and the list is re-sorted. In
            // applyLoaded its id is new, but it was sent by me, so it is recorded without a tone.
            val list = messages.filter { !it.pending }.toMutableList()
            list.removeAll { it.id == inserted.id }
            list.add(inserted)
            list.sortBy { ChatRepository.parseIso(it.created_at) }
            applyLoaded(list)
        }.onFailure { loadThreadNew() }
    }

    private fun sendText() {
        val text = etMessage.text.toString().trim()
        // Text made only of whitespace counts as empty and is not sent.
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.chat_type_first, Toast.LENGTH_SHORT).show()
            return
        }
        if (isPeerBlocked()) {
            Toast.makeText(
                this,
                "Tienes bloqueado a @${peerUsername ?: ""}. Desbloquéalo en Ajustes → Bloqueos para poder escribirle.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // The box is cleared before sending, so the user can type the next message while this one
        // is in flight.
        etMessage.setText("")
        // Text messages carry no audio_url; the named arguments leave it at its default.
        val tmp = ChatMessage(
            "tmp-${System.currentTimeMillis()}", meId, if (isGroup) null else peerId, groupId,
            "text", text, created_at = ChatRepository.nowIso(), pending = true
        )
        pending.add(tmp)
        adapter.update(mergePending(messages.filter { !it.pending }))
        scrollToBottom()
        lifecycleScope.launch {
            try {
                val inserted = if (isGroup) {
                    ChatRepository.sendGroupMessage(groupId!!, meId, "text", text, null)
                } else {
                    ChatRepository.sendMessage(meId, peerId!!, "text", text, null)
                }
                settleSent(tmp, inserted)
            } catch (e: Exception) {
                pending.remove(tmp)
                adapter.update(mergePending(messages.filter { !it.pending }))
                // Devolver el texto a la caja si la persona no escribió otra cosa.
                if (etMessage.text.isEmpty()) etMessage.setText(text)
                Toast.makeText(this@ChatActivity, R.string.chat_send_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same optimistic flow as voice. The file is inlined as a data URL for the preview, and the
     * body holds the caption JSON built in askCaption.
     */
    private fun sendFileOptimistic(body: String, bytes: ByteArray, uploadMime: String) {
        if (isPeerBlocked()) {
            Toast.makeText(
                this,
                "Tienes bloqueado a @${peerUsername ?: ""}. Desbloquéalo en Ajustes → Bloqueos para poder enviarle.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val tmp = ChatMessage(
            "tmp-${System.currentTimeMillis()}", meId, if (isGroup) null else peerId, groupId,
            "file", body, dataUrl(bytes, uploadMime), ChatRepository.nowIso(),
            pending = true
        )
        pending.add(tmp)
        adapter.update(mergePending(messages.filter { !it.pending }))
        scrollToBottom()
        lifecycleScope.launch {
            try {
                // If the upload gives no URL, the file goes out inline as a data URL.
                val url = uploadFile(bytes, uploadMime) ?: dataUrl(bytes, uploadMime)
                val inserted = if (isGroup) {
                    ChatRepository.sendGroupMessage(groupId!!, meId, "file", body, url)
                } else {
                    ChatRepository.sendMessage(meId, peerId!!, "file", body, url)
                }
                settleSent(tmp, inserted)
            } catch (e: Exception) {
                pending.remove(tmp)
                adapter.update(mergePending(messages.filter { !it.pending }))
                Toast.makeText(this@ChatActivity, R.string.chat_send_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A general optimistic send for any kind, body and URL. onFailure runs when the peer is
     * blocked and when the send throws, so the caller can restore its own state.
     */
    private fun sendKind(kind: String, body: String, audioUrl: String?, onFailure: () -> Unit) {
        if (isPeerBlocked()) {
            Toast.makeText(
                this,
                "Tienes bloqueado a @${peerUsername ?: ""}. Desbloquéalo en Ajustes → Bloqueos para poder enviarle.",
                Toast.LENGTH_LONG
            ).show()
            onFailure()
            return
        }
        val tmp = ChatMessage(
            "tmp-${System.currentTimeMillis()}", meId, if (isGroup) null else peerId, groupId,
            kind, body, audioUrl, ChatRepository.nowIso(),
            pending = true
        )
        pending.add(tmp)
        adapter.update(mergePending(messages.filter { !it.pending }))
        scrollToBottom()
        lifecycleScope.launch {
            try {
                val inserted = if (isGroup) {
                    ChatRepository.sendGroupMessage(groupId!!, meId, kind, body, audioUrl)
                } else {
                    ChatRepository.sendMessage(meId, peerId!!, kind, body, audioUrl)
                }
                settleSent(tmp, inserted)
            } catch (e: Exception) {
                pending.remove(tmp)
                adapter.update(mergePending(messages.filter { !it.pending }))
                onFailure()
                Toast.makeText(this@ChatActivity, R.string.chat_send_error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Confirms before deleting. deleteForAll receives this activity and the message.
     */
    private fun askDeleteMessage(m: ChatMessage) {
        AlertDialog.Builder(this)
            .setMessage(R.string.chat_delete_for_all_confirm)
            .setPositiveButton(R.string.chat_delete_for_all) { _, _ ->
                lifecycleScope.launch { DeleteForAll(this@ChatActivity, m)() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private suspend fun uploadVoice(bytes: ByteArray, mime: String): String? {
        val ext = VoiceSanitizer.extensionFor(mime)
        // The path is voice/<me>/<time>-<random>.<ext>, so two uploads in the same millisecond
        // still get different names.
        val path = "voice/$meId/${System.currentTimeMillis()}-${AppwriteClient.rand8()}.$ext"
        // Uploads to the "media" bucket with the mime parameters removed. A null result makes the
        // callers fall back to a data URL.
        return AppwriteClient.uploadStorage("media", path, bytes, mime.split(";")[0])
    }

    /**
     * NO_WRAP keeps the base64 on a single line, as a data URL needs.
     */
    private fun dataUrl(bytes: ByteArray, mime: String): String =
        "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun playVoice(m: ChatMessage) {
        // Messages without a usable URL after safeUrl show a toast and do not play.
        val url = AppwriteClient.safeUrl(m.audio_url)
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.chat_voice_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // Tapping the message that is playing pauses it; tapping it while it is paused resumes it.
        // Any other message starts fresh.
        if (VoicePlayer.currentMsgId == m.id && VoicePlayer.isPlaying) {
            VoicePlayer.pause()
            return
        }
        if (VoicePlayer.currentMsgId == m.id && !VoicePlayer.isPlaying) {
            VoicePlayer.resume()
            return
        }
        // Tamaño aproximado del audio incrustado en base64.
        val approxBytes = if (url.startsWith("data:", ignoreCase = true)) {
            url.substringAfter(",", "").length * 3L / 4L
        } else 0L
        // Earpiece routing applies only to radio messages that the user marked private.
        VoicePlayer.play(
            m.id, url, m.voiceDurationSec(), approxBytes, cacheDir, applicationContext,
            m.isRadio() && m.id in VoicePlayer.privateMsgIds
        )
    }

    /** Alterna si este radio se escucha por el auricular o por el altavoz. */
    private fun togglePrivate(m: ChatMessage) {
        // Private marks are kept in VoicePlayer.privateMsgIds, outside this activity, so they
        // survive reopening the chat.
        val wasPrivate = m.id in VoicePlayer.privateMsgIds
        if (!wasPrivate) VoicePlayer.privateMsgIds.add(m.id) else VoicePlayer.privateMsgIds.remove(m.id)
        // If this message is playing now, the audio route switches at once instead of waiting for
        // the next play.
        if (VoicePlayer.currentMsgId == m.id) VoicePlayer.switchCurrentRoute(!wasPrivate)
        adapter.notifyDataSetChanged()
        Toast.makeText(
            this,
            if (!wasPrivate) "🔒 Este radio se escuchará en privado (auricular)" else "🔊 Este radio sonará por el altavoz",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun showAttachMenu() {
        val options = arrayOf(
            getString(R.string.chat_attach_photo),
            getString(R.string.chat_attach_video),
            getString(R.string.chat_attach_doc)
        )
        AlertDialog.Builder(this)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        pendingFileKind = "photo"
                        pickFile.launch("image/*")
                    }
                    1 -> {
                        pendingFileKind = "video"
                        pickFile.launch("video/*")
                    }
                    else -> {
                        pendingFileKind = "doc"
                        pickFile.launch("*/*")
                    }
                }
            }
            .show()
    }

    private fun onFilePicked(uri: Uri, kind: String) {
        lifecycleScope.launch {
            // The file is read on the IO dispatcher. A read error, or a null stream from the
            // resolver, gives null.
            val bytes = withContext(Dispatchers.IO) {
                runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            }
            if (bytes == null) {
                Toast.makeText(this@ChatActivity, R.string.chat_file_read_error, Toast.LENGTH_LONG).show()
                return@launch
            }
            // The size limit is checked on the raw bytes, before any photo conversion.
            if (bytes.size > MAX_FILE_BYTES) {
                Toast.makeText(
                    this@ChatActivity,
                    getString(R.string.chat_file_too_big, ChatRepository.formatSize(bytes.size.toLong())),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            // The resolver's mime type wins. The fallbacks by kind are used only when it reports
            // none.
            val mime = contentResolver.getType(uri) ?: when (kind) {
                "photo" -> "image/jpeg"
                "video" -> "video/mp4"
                else -> "application/octet-stream"
            }
            // The display name comes from the provider; default names are used when it has none.
            val name = fileNameOf(uri) ?: when (kind) {
                "photo" -> "foto.jpg"
                "video" -> "video.mp4"
                else -> "archivo"
            }
            // Las fotos se reducen y se pasan a JPEG antes de enviarlas.
            val uploadBytes = if (kind == "photo") {
                // If preparePhoto fails, the original bytes are sent.
                withContext(Dispatchers.Default) { preparePhoto(bytes) } ?: bytes
            } else bytes
            val uploadMime = if (kind == "photo") "image/jpeg" else mime
            // The size shown and sent is the size after conversion.
            askCaption(name, kind, uploadBytes.size.toLong(), uploadBytes, uploadMime)
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row. An empty cursor, a missing column or any exception
     * gives null.
     */
    private fun fileNameOf(uri: Uri): String? = runCatching {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) cursor.getString(idx) else null
            } else null
        }
    }.getOrNull()

    /** Foto a JPEG de como mucho 1600 px por lado, con la orientación EXIF aplicada. */
    internal fun preparePhoto(bytes: ByteArray): ByteArray? = runCatching {
        // The first pass reads only the dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // An outWidth of zero or less means the bytes are not a readable image.
        if (bounds.outWidth <= 0) return@runCatching null
        val max = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // The sample size doubles until the longest side fits. Example: 4000 px → 4000 / 2 = 2000
        // is still over 1600, 4000 / 4 = 1000 fits, so the sample is 4.
        while (max / sample > 1600) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@runCatching null
        // The EXIF orientation read from the original bytes is applied, since the re-encoded JPEG
        // would otherwise lose it.
        var bmp = ImageUtils.applyOrientation(decoded, ImageUtils.exifOrientation(bytes))
        val longest = maxOf(bmp.width, bmp.height)
        // Exact scaling catches decodes that still exceed 1600 px after sampling, for example a
        // 3201 px side: the integer division gives 1600, but the decoded bitmap can come out at
        // 1601.
        if (longest > 1600) {
            val f = 1600f / longest
            bmp = Bitmap.createScaledBitmap(
                bmp,
                (bmp.width * f).toInt().coerceAtLeast(1),
                (bmp.height * f).toInt().coerceAtLeast(1),
                true
            )
        }
        val out = ByteArrayOutputStream()
        // Re-encoded as JPEG at quality 80, whatever the input format was.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
        out.toByteArray()
    }.getOrNull()

    private fun askCaption(name: String, kind: String, size: Long, bytes: ByteArray, uploadMime: String) {
        val field = EditText(this).apply {
            hint = getString(R.string.chat_caption_hint)
            // Captions are limited to 300 characters and at most 3 lines.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(300))
            maxLines = 3
        }
        AlertDialog.Builder(this)
            .setTitle("$name · ${ChatRepository.formatSize(size)}")
            .setView(field)
            .setPositiveButton(R.string.chat_send) { _, _ ->
                val caption = field.text.toString().trim()
                // Every kind other than photo and video is labelled "doc".
                val type = when (kind) {
                    "photo" -> "photo"
                    "video" -> "video"
                    else -> "doc"
                }
                // Text fields go through ChatRepository.jsonString; the size is written as a bare
                // number. Example: {"n":"foto.jpg","m":"image/jpeg","t":"photo","c":"","s":48213}
                // with the caption quoted the same way as the other text fields.
                val n = "\"n\":" + ChatRepository.jsonString(name) + ","
                val m = "\"m\":" + ChatRepository.jsonString(uploadMime) + ","
                val t = "\"t\":\"" + type + "\","
                val c = "\"c\":" + ChatRepository.jsonString(caption) + ","
                val s = "\"s\":" + size
                sendFileOptimistic("{" + n + m + t + c + s + "}", bytes, uploadMime)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private suspend fun uploadFile(bytes: ByteArray, mime: String): String? {
        // The extension is taken from the mime subtype, keeping only lowercase letters and digits,
        // at most 8 characters. Examples: "image/jpeg" gives "jpeg", "application/octet-stream"
        // gives "octetstr", and a mime without a slash gives "bin".
        val ext = mime.substringAfter("/", "bin").replace(Regex("[^a-z0-9]"), "").take(8).ifEmpty { "bin" }
        val path = "file/$meId/${System.currentTimeMillis()}-${AppwriteClient.rand8()}.$ext"
        // Unlike voice, the mime is passed as it is, because the callers already give a plain
        // type.
        return AppwriteClient.uploadStorage("media", path, bytes, mime)
    }

    private fun setupRecyclerView() {
        // The adapter starts empty with no group members; loads fill it through adapter.update.
        adapter = MessageAdapter(
            items = emptyList(),
            meId = meId,
            isGroup = isGroup,
            otherMemberIds = emptyList(),
            senderNames = emptyMap(),
            onPlayVoice = { m -> playVoice(m) },
            onDeleteMessage = { m -> askDeleteMessage(m) },
            onSeekVoice = { m, frac ->
                // Arrastrar la barrita del audio salta a ese punto y lo sigue reproduciendo.
                if (VoicePlayer.currentMsgId == m.id) VoicePlayer.seekToFraction(frac)
            },
            onTogglePrivate = { m -> togglePrivate(m) }
        )
        // stackFromEnd fills the list from the bottom, so a short thread sits next to the input
        // box.
        val lm = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvMessages.layoutManager = lm
        rvMessages.adapter = adapter
    }

    private fun setupInput() {
        // Botón Radio: solo mantener presionado (ver onRadioTouch). Permiso si hace falta.
        btnRadio = findViewById(R.id.btnRadio)
        // Only touch events drive the radio button; it has no click listener.
        btnRadio.setOnTouchListener { v, ev -> onRadioTouch(v, ev) }
        findViewById<Button>(R.id.btnSend).setOnClickListener { sendText() }
        findViewById<Button>(R.id.btnAttach).setOnClickListener { showAttachMenu() }
        // These two buttons are visible only while a recording is locked.
        findViewById<Button>(R.id.btnRecSend).setOnClickListener { finishRadioRecording(send = true) }
        findViewById<Button>(R.id.btnRecDiscard).setOnClickListener { finishRadioRecording(send = false) }
        // Al terminar un audio, repintar las burbujas (vuelve el ▶) y dejar el tique.
        VoicePlayer.onStateChange = {
            runOnUiThread {
                // Playback changes may not arrive on the main thread, so the UI work is posted
                // with runOnUiThread. Removing the ticker first keeps two tickers from running at
                // once.
                adapter.notifyDataSetChanged()
                handler.removeCallbacks(voiceTicker)
                if (VoicePlayer.isPlaying) handler.post(voiceTicker)
            }
        }
    }

    companion object {
        const val EXTRA_PEER_ID = "peer_id"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_TITLE = "title"
        /**
         * 9 × 1,048,576 bytes.
         */
        const val MAX_FILE_BYTES = 9_437_184L   // 9 MB
        /**
         * Backup refresh interval of 90 s, used while the screen is in front.
         */
        const val BACKUP_REFRESH_MS = 90_000L
    }
}
