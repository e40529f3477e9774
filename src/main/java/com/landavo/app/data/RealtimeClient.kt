/*
 * Keeps one realtime WebSocket open while started, reconnects with growing delays after it closes
 * or fails, and turns incoming document events into collection and action callbacks. start and
 * stop flip the active flag that every reconnect path checks, so stop ends the retry loop. connect
 * opens the socket. The listener's onOpen marks it joined, and onClosed or onFailure hand over to
 * scheduleReconnect, which connects again from a background thread. Text and binary frames both go
 * to handleText for parsing, and state changes are reported through onStateChange.
 */
package com.landavo.app.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

// Appwrite Realtime over a raw WebSocket (OkHttp). One subscription carries every
// channel we need; document events are classified by collection + action and
// delivered to the onEvent callback.
class RealtimeClient(
    private val onEvent: (collection: String, action: String) -> Unit,
    private val onStateChange: (State) -> Unit = {},
    private val onBroadcast: (event: String, payload: JsonObject) -> Unit = { _, _ -> }
) {
    enum class State { CONNECTING, JOINED, RECONNECTING, FAILED }
    private val json = Json { ignoreUnknownKeys = true }
    // A read timeout of 0 turns off the read timeout, so an idle socket waiting for events is not
    // dropped; the 30 s ping keeps it alive and lets a dead link show up as onFailure.
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).pingInterval(30, TimeUnit.SECONDS).build()
    private var socket: WebSocket? = null
    // Set by start and cleared by stop; every reconnect path checks it before connecting.
    private var active = false
    // Set only by onOpen and cleared by scheduleReconnect and stop; while it is true,
    // ensureConnected does nothing.
    private var joined = false
    private var reconnectAttempts = 0
    private var reconnectThread: Thread? = null
    // Stamped by each connect and read by ensureConnected to throttle reconnects from outside.
    private var lastTryMs = 0L

    private val listener = object : WebSocketListener() {
        // A successful open resets the backoff, so the next failure waits 5 s again.
        override fun onOpen(webSocket: WebSocket, response: Response) { joined = true; reconnectAttempts = 0; onStateChange(State.JOINED) }
        override fun onMessage(webSocket: WebSocket, text: String) { handleText(text) }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { handleText(bytes.utf8()) }
        // Echoing the server's close completes the close handshake, after which onClosed runs.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
        // stop clears active before it closes the socket, so its own close never schedules a
        // reconnect; nor does a socket that connect has already replaced.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (active && webSocket === socket) scheduleReconnect() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (active && webSocket === socket) scheduleReconnect() }
    }

    private fun realtimeUrl(): String {
        val channels = listOf("messages", "statuses", "group_messages", "group_members", "call_signals")
        // Each collection becomes one channels[] parameter with an encoded value, e.g. "messages"
        // gives channels[]=databases.landavo.collections.messages.documents.
        val q = channels.joinToString("&") { c ->
            val ch = "databases.landavo.collections.$c.documents"
            "channels[]=" + URLEncoder.encode(ch, "UTF-8")
        }
        return AppwriteClient.ENDPOINT.replaceFirst("http", "ws") + "/realtime?project=YOUR_APPWRITE_PROJECT_ID&$q"
    }

    fun start() {
        // A repeated start opens no extra socket; it only reconnects through the joined check and
        // the 10 s throttle.
        if (active) { ensureConnected(); return }
        active = true
        reconnectAttempts = 0
        connect()
    }

    fun stop() {
        active = false
        reconnectThread?.interrupt()
        // Errors while closing are swallowed, so the state below is always cleared.
        try { socket?.close(1000, "stop") } catch (_: Throwable) {}
        socket = null
        joined = false
    }

    // Called on resume: a joined socket is left untouched; otherwise a new connection
    // is opened, at most once every 10 seconds, in place of a scheduled reconnect.
    fun ensureConnected() {
        if (!active) return
        if (joined) return
        if (System.currentTimeMillis() - lastTryMs < 10_000) return
        reconnectThread?.interrupt()
        connect()
    }

    private fun connect() {
        if (!active) return
        lastTryMs = System.currentTimeMillis()
        // This report is made before the socket opens; onOpen reports JOINED once it actually
        // succeeds.
        onStateChange(if (joined) State.JOINED else State.CONNECTING)
        val request = Request.Builder().url(realtimeUrl()).build()
        val old = socket
        socket = client.newWebSocket(request, listener)
        // A socket still connecting from an earlier try is dropped once replaced, so only one
        // stays open.
        old?.cancel()
    }

    // Backoff: 5 s, 10 s, 20 s, 40 s, 80 s cap, held until reconnected.
    private fun scheduleReconnect() {
        if (!active) return
        joined = false
        onStateChange(State.RECONNECTING)
        // The attempt count is clamped to 4 before shifting, so it cannot overflow: attempt 2
        // gives 5000 * 4 = 20000 ms, and attempt 7 gives 5000 * 16 = 80000 ms.
        val delayMs = (5_000L * (1 shl reconnectAttempts.coerceIn(0, 4))).coerceAtMost(80_000L)
        reconnectAttempts++
        reconnectThread?.interrupt()
        val t = Thread {
            try { Thread.sleep(delayMs) } catch (_: InterruptedException) { return@Thread }
            // active is checked again after the sleep because stop may have run during the wait.
            if (active) connect()
        }
        t.start()
        reconnectThread = t
    }

    // Matches only event names that end in the action, e.g.
    // "databases.landavo.collections.messages.documents.abc.update" yields group 1 "messages" and
    // group 2 "update".
    private val eventRegex = Regex("""\.collections\.([^.]+)\.documents\.[^.]+\.(create|update|delete)$""")

    private fun handleText(text: String) {
        // A frame that is not valid JSON, or is not a JSON object, is dropped without error.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = obj["type"]?.jsonPrimitive?.content ?: return
        // A "broadcast" frame, {"type":"broadcast","data":{"event":…,"payload":{…}}}, goes to
        // onBroadcast; any other frame whose type is not "event" is ignored.
        if (type == "broadcast") {
            val data = obj["data"]?.jsonObject ?: return
            val event = data["event"]?.jsonPrimitive?.content ?: return
            onBroadcast(event, data["payload"] as? JsonObject ?: return)
        }
        if (type == "event") {
            val data = obj["data"]?.jsonObject ?: return
            // If any element of events is not a primitive, the whole frame is skipped.
            val events = runCatching { data["events"]?.jsonArray?.map { it.jsonPrimitive.content } }.getOrNull() ?: return
            for (ev in events) {
                val m = eventRegex.find(ev) ?: continue
                val collection = m.groupValues[1]
                // The regex allows only three actions, so the else branch is reached only by
                // "delete".
                val action = when (m.groupValues[2]) {
                    "create" -> "INSERT"; "update" -> "UPDATE"; else -> "DELETE"
                }
                // Only newly created call_signals documents are passed on; their
                // updates and deletes are ignored.
                if (collection == "call_signals") {
                    if (action != "INSERT") continue
                }
                // A single frame can list several matching events, and each one calls onEvent on
                // its own, so the same collection and action may arrive more than once per frame.
                onEvent(collection, action)
            }
        }
    }

    // Sent over the open socket as a "broadcast" frame that the server passes on to the other
    // open sockets; without a socket it is dropped.
    fun sendBroadcast(event: String, payloadJson: String) {
        socket?.send("{\"type\":\"broadcast\",\"data\":{\"event\":${JsonPrimitive(event)},\"payload\":$payloadJson}}")
    }

}
