// Stub server: realtime websocket. Replaces Appwrite Realtime (/v1/realtime?channels[]=...):
// sends "connected", answers pings, passes the app's own "broadcast" frames on to the other open
// sockets, and pushes a document event to every socket subscribed to
// one of the document's channels when it is created, updated or deleted.
package com.landavo.stubs.server

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Realtime {
    private class Sub(val ws: WebSocket, val channels: Set<String>)
    private val subs = CopyOnWriteArrayList<Sub>()

    private fun strings(l: Collection<String>) = JsonArray(l.map(::JsonPrimitive))

    fun upgrade(url: HttpUrl): MockResponse {
        /**
         * Only channels[] is read from the query. Appwrite also takes the project from the query
         * and closes the socket when it is missing, which this stub never does.
         */
        val channels = url.queryParameterValues("channels[]").filterNotNull().filter { it.isNotBlank() }.toSet()
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (channels.isEmpty()) {
                    webSocket.send(buildJsonObject {
                        put("type", "error")
                        put("data", buildJsonObject { put("code", 1008); put("message", "Missing channels") })
                    }.toString())
                    webSocket.close(1008, "Missing channels"); return
                }
                subs += Sub(webSocket, channels)
                webSocket.send(buildJsonObject {
                    put("type", "connected")
                    put("data", buildJsonObject { put("channels", strings(channels)); put("user", JsonNull) })
                }.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val type = runCatching { stubJson.parseToJsonElement(text).jsonObject["type"]?.jsonPrimitive?.content }.getOrNull()
                if (type == "ping") webSocket.send("""{"type":"pong"}""")
                if (type == "broadcast") for (s in subs) if (s.ws !== webSocket) s.ws.send(text)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { drop(webSocket); webSocket.close(code, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { drop(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { drop(webSocket) }
        }
        return MockResponse.Builder().webSocketUpgrade(listener).build()
    }

    private fun drop(ws: WebSocket) { subs.removeAll { it.ws === ws } }

    fun publish(db: String, col: String, action: String, doc: JsonObject) {
        val id = doc["\$id"]?.jsonPrimitive?.content ?: return
        val base = "databases.$db.collections.$col.documents"
        val channels = listOf("documents", base, "$base.$id")
        val msg = buildJsonObject {
            put("type", "event")
            put("data", buildJsonObject {
                put("events", strings(listOf("$base.$id.$action", "$base.$id")))
                put("channels", strings(channels))
                put("timestamp", nowTs())
                put("payload", doc)
            })
        }.toString()
        // Every socket on a matching channel gets the event whatever the document's permissions,
        // while Appwrite sends it only to sessions allowed to read the document.
        for (s in subs) if (channels.any { it in s.channels }) s.ws.send(msg)
    }

    fun closeAll() { for (s in subs) runCatching { s.ws.close(1001, "server closing") }; subs.clear() }
}
