/*
 * Asks a fixed endpoint for the newest published build. fetchLatest returns the parsed UpdateInfo
 * and installedVersionCode reports the local versionCode, leaving the comparison to the caller.
 * One Json instance and one OkHttp client are shared by every call. The fetch runs on the IO
 * dispatcher, and any network, parse or validation failure becomes null instead of an exception.
 */
package com.landavo.app.data

import android.content.Context
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Consulta version.json en el servidor para obtener la última versión publicada.
 */
object UpdateChecker {

    val VERSION_URL: String get() = System.getProperty("landavo.versionUrl", "https://app-updates.example/version.json")

    private val json = Json { ignoreUnknownKeys = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
    )

    /** VersionCode actual de la app instalada (0 si no se puede leer). */
    fun installedVersionCode(context: Context): Int = runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the long code is truncated to Int, and older releases read the deprecated
        // int field. Any exception, such as the package not being found, yields 0.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    }.getOrDefault(0)

    /**
     * Consulta el servidor. Devuelve la UpdateInfo publicada, o null si la petición falla,
     * falta versionCode o apkUrl, o apkUrl no es https.
     */
    suspend fun fetchLatest(): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                // Cache-bust + no-cache para no recibir un version.json cacheado.
                .url("$VERSION_URL?t=${System.currentTimeMillis()}")
                .header("Cache-Control", "no-cache")
                .get().build()
            // use closes the response on every exit, including the early null returns that leave
            // withContext directly.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body?.string() ?: return@withContext null
                val obj = json.parseToJsonElement(body).jsonObject
                // intOrNull yields null for fractional or non-numeric content, which rejects the
                // whole response.
                val code = obj["versionCode"]?.jsonPrimitive?.intOrNull ?: return@withContext null
                // Only an apkUrl beginning with "https:" is kept, and anything else discards the
                // response. A missing versionName or notes merely becomes an empty string.
                val apk = obj["apkUrl"]?.jsonPrimitive?.content
                    ?.takeIf { it.startsWith("https:") } ?: return@withContext null
                val name = obj["versionName"]?.jsonPrimitive?.content ?: ""
                val notes = obj["notes"]?.jsonPrimitive?.content ?: ""
                UpdateInfo(code, name, apk, notes)
            }
        }.getOrNull()
    }
}
