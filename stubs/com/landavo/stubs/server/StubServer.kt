// Stub server: one loopback HTTPS/websocket server (its certificate and the JVM's trust in it: Tls.kt) that stands in for every server the app calls.
// Replaces Appwrite (/v1: databases, storage, functions, realtime), the notify relay (/notify),
// the push worker (/push-worker), the push relay (/push-relay), the call-token issuer
// (/call-tokens), the JWT issuer (/jwt) and the update feed (/version.json, read from
// <dataDir>/version.json on each request, "{base}" standing for this server's address; /apk/<versionCode>,
// an archive of the app's package at that version, packaged by aapt). applySettings() points the app's landavo.* system
// properties at it.
package com.landavo.stubs.server

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer

private const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"

class StubServer(
    private val port: Int = 0,
    val dataDir: File = File(System.getProperty("landavo.stubs.data", "stubs/data")),
) : Closeable {
    private val server = MockWebServer().also { Tls.trust() }
    private val realtime = Realtime()
    val documents = Documents { db, col, action, doc -> realtime.publish(db, col, action, doc) }
    val storage = Storage()
    private val tokens = Tokens()
    private val auth = AuthFunction(documents, tokens)
    private val relays = Relays(tokens, documents)

    fun start(): StubServer {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); nothing here reads them.
                while (server.takeRequest(0, TimeUnit.NANOSECONDS) != null) Unit
                return try {
                    route(request)
                } catch (e: ApiError) {
                    error(e)
                } catch (e: Exception) {
                    error(ApiError(500, "general_unknown", e.message ?: e.javaClass.name))
                }
            }
        }
        server.useHttps(Tls.serverSockets())
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun baseUrl(): String = "https://127.0.0.1:${server.port}"

    /** Points every base address of the app at this server. */
    fun applySettings() {
        val b = baseUrl()
        System.setProperty("landavo.endpoint", "$b/v1")
        System.setProperty("landavo.tokenEndpointUrl", "$b/jwt")
        System.setProperty("landavo.pushCallUrl", "$b/notify")
        System.setProperty("landavo.pushWorkerUrl", "$b/push-worker")
        System.setProperty("landavo.pushRelayUrl", "$b/push-relay")
        System.setProperty("landavo.callTokensUrl", "$b/call-tokens")
        System.setProperty("landavo.versionUrl", "$b/version.json")
    }

    /** Pushes asked for so far (notify relay and push worker), oldest first. */
    fun pushes(): List<Push> = relays.pushes()

    /** FCM tokens registered through the push relay, by username. */
    fun pushTokens(): Map<String, Set<String>> = relays.pushTokens()

    override fun close() { realtime.closeAll(); server.close() }

    private fun json(code: Int, body: JsonElement) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json").body(body.toString()).build()

    /**
     * The version is fixed at 1.7.4, while Appwrite reports the version of the server that is
     * running.
     */
    private fun error(e: ApiError) = json(e.code, buildJsonObject {
        put("message", e.message); put("code", e.code); put("type", e.type); put("version", "1.7.4")
    })

    private fun routeNotFound(): Nothing = throw ApiError(404, "general_route_not_found",
        "The requested route was not found. Please refer to the API docs and try again.")

    private fun bodyObject(r: RecordedRequest): JsonObject {
        val text = r.body?.utf8().orEmpty()
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { stubJson.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw ApiError(400, "general_argument_invalid", "Invalid JSON body")
    }

    private fun route(r: RecordedRequest): MockResponse {
        val segs = r.url.pathSegments.let { if (it.lastOrNull() == "") it.dropLast(1) else it }
        return when (segs.firstOrNull()) {
            "v1" -> appwrite(r, segs.drop(1))
            "notify" -> relays.notify(segs.getOrNull(1), bodyObject(r))?.let { json(it.first, it.second) } ?: routeNotFound()
            "push-worker" -> relays.pushWorker(bodyObject(r)).let { json(it.first, it.second) }
            "push-relay" -> relays.pushRelay(bodyObject(r)).let { json(it.first, it.second) }
            "call-tokens" -> relays.callTokens(bodyObject(r)).let { json(it.first, it.second) }
            "jwt" -> relays.jwt(r.method, if (r.method == "GET") null else bodyObject(r), r.url.queryParameter("jwt"))
                .let { json(it.first, it.second) }
            "version.json" -> {
                val f = File(dataDir, "version.json")
                if (!f.isFile) routeNotFound()
                MockResponse.Builder().code(200).addHeader("Content-Type", "application/json")
                    .addHeader("Cache-Control", "no-cache").body(f.readText().replace("{base}", baseUrl())).build()
            }
            "apk" -> MockResponse.Builder().code(200).addHeader("Content-Type", "application/vnd.android.package-archive")
                .body(Buffer().write(apk(segs.getOrNull(1)?.toIntOrNull() ?: routeNotFound()))).build()
            else -> routeNotFound()
        }
    }

    /** An archive of the app's package at [versionCode]: aapt packages a bare manifest against the framework's resources. */
    private fun apk(versionCode: Int): ByteArray {
        val dir = Files.createTempDirectory("landavo-apk").toFile()
        try {
            val manifest = File(dir, "AndroidManifest.xml").apply { writeText("<manifest package=\"com.landavo.app\"/>") }
            val out = File(dir, "app.apk")
            val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", FRAMEWORK_RES,
                "--version-code", "$versionCode", "-F", out.path).redirectErrorStream(true).start()
            val log = aapt.inputStream.bufferedReader().readText()
            if (aapt.waitFor() != 0) throw ApiError(500, "general_unknown", log)
            return out.readBytes()
        } finally { dir.deleteRecursively() }
    }

    /**
     * No request header is read, so project, session and JWT headers are never checked and every
     * call is served. Appwrite rejects calls that its access rules do not allow.
     */
    private fun appwrite(r: RecordedRequest, s: List<String>): MockResponse {
        val m = r.method
        if (s.size in 5..6 && s[0] == "databases" && s[2] == "collections" && s[4] == "documents") {
            val db = s[1]; val col = s[3]
            if (s.size == 5) return when (m) {
                "GET" -> json(200, documents.list(db, col, r.url.queryParameterValues("queries[]").filterNotNull()))
                "POST" -> bodyObject(r).let { b ->
                    json(201, documents.create(db, col, (b["documentId"] as? JsonPrimitive)?.content, b["data"], b["permissions"]))
                }
                else -> routeNotFound()
            }
            val id = s[5]
            return when (m) {
                "GET" -> json(200, documents.get(db, col, id))
                "PATCH" -> bodyObject(r).let { b ->
                    // Appwrite takes {"data":{...}}; a body without "data" is read as the data itself.
                    val data = b["data"] ?: if ("permissions" in b) JsonObject(emptyMap()) else b
                    val obj = data as? JsonObject
                        ?: throw ApiError(400, "general_argument_invalid", "Invalid `data` param: Value must be a valid object")
                    json(200, documents.update(db, col, id, obj, b["permissions"]))
                }
                "DELETE" -> { documents.delete(db, col, id); MockResponse.Builder().code(204).build() }
                else -> routeNotFound()
            }
        }
        if (s.size in 4..5 && s[0] == "storage" && s[1] == "buckets" && s[3] == "files") {
            val bucket = s[2]
            if (s.size == 4) {
                if (m != "POST") routeNotFound()
                return json(201, storage.upload(bucket, r.headers["Content-Type"], r.body))
            }
            val id = s[4]
            return when (m) {
                "GET" -> json(200, storage.get(bucket, id).meta)
                "DELETE" -> { storage.delete(bucket, id); MockResponse.Builder().code(204).build() }
                else -> routeNotFound()
            }
        }
        if (s.size == 6 && s[0] == "storage" && s[1] == "buckets" && s[3] == "files" && m == "GET") {
            val f = storage.get(s[2], s[4])
            val (bytes, mime) = when (s[5]) {
                "view", "download" -> f.bytes to f.mime
                "preview" -> storage.preview(f, r.url.queryParameter("width")?.toIntOrNull() ?: 0,
                    r.url.queryParameter("height")?.toIntOrNull() ?: 0)
                else -> routeNotFound()
            }
            val b = MockResponse.Builder().code(200).addHeader("Content-Type", mime).body(Buffer().write(bytes))
            if (s[5] == "download") b.addHeader("Content-Disposition", "attachment; filename=\"${f.meta["name"]
                ?.let { (it as JsonPrimitive).content }}\"")
            return b.build()
        }
        if (s.size == 3 && s[0] == "functions" && s[2] == "executions" && m == "POST") {
            if (s[1] != "auth-landavo") throw ApiError(404, "function_not_found", "Function with the requested ID could not be found.")
            val b = bodyObject(r)
            val started = System.nanoTime()
            // The function runs at once and the execution always comes back completed. The body's
            // async flag is ignored, while Appwrite queues an async execution and answers it as
            // waiting.
            val (code, reply) = auth.execute((b["body"] as? JsonPrimitive)?.content.orEmpty())
            val now = nowTs()
            return json(201, buildJsonObject {
                put("\$id", uniqueId()); put("\$createdAt", now); put("\$updatedAt", now)
                put("\$permissions", JsonArray(emptyList()))
                put("functionId", s[1]); put("trigger", "http"); put("status", "completed")
                put("requestMethod", (b["method"] as? JsonPrimitive)?.content ?: "POST")
                put("requestPath", (b["path"] as? JsonPrimitive)?.content ?: "/")
                put("requestHeaders", JsonArray(emptyList()))
                put("responseStatusCode", code); put("responseBody", reply.toString())
                put("responseHeaders", JsonArray(listOf(buildJsonObject {
                    put("name", "content-type"); put("value", "application/json")
                })))
                put("logs", ""); put("errors", ""); put("duration", (System.nanoTime() - started) / 1e9)
            })
        }
        if (s == listOf("realtime") && m == "GET") return realtime.upgrade(r.url)
        routeNotFound()
    }
}

/** Start command: `[port [dataDir]]`; runs the stub server (default port 8790, data dir
 *  stubs/data) until killed. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8790
    val s = (if (args.size > 1) StubServer(port, File(args[1])) else StubServer(port)).start()
    val b = s.baseUrl()
    println("LandaVo stub server at $b")
    println("-Dlandavo.endpoint=$b/v1 -Dlandavo.tokenEndpointUrl=$b/jwt -Dlandavo.pushCallUrl=$b/notify " +
        "-Dlandavo.pushWorkerUrl=$b/push-worker -Dlandavo.pushRelayUrl=$b/push-relay " +
        "-Dlandavo.callTokensUrl=$b/call-tokens -Dlandavo.versionUrl=$b/version.json")
    Runtime.getRuntime().addShutdownHook(Thread { s.close() })
    Thread.currentThread().join()
}
