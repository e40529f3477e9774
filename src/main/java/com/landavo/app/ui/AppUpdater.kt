/*
 * Keeps the installed app current by fetching the latest published version while in the
 * foreground, offering it in a dialog, then downloading, checking and handing the package to the
 * system installer. maybeCheck throttles checks with timestamps kept in LocalStore and calls
 * showUpdateDialog, whose positive button runs startUpdate. startUpdate runs downloadApk off the
 * main thread and passes the result to install. The two volatile flags keep checks and dialogs
 * from overlapping. Dialogs and toasts are created inside coroutines launched on the caller's
 * scope, so that scope must dispatch to the main thread.
 */
package com.landavo.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.landavo.app.data.LocalStore
import com.landavo.app.data.UpdateChecker
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Auto-actualización directa (sin Play Store).
 * Mientras la app está en primer plano consulta cada [CHECK_INTERVAL_MS]; en cuanto aparece
 * una versión nueva muestra un diálogo con el detalle y, al pulsar "Actualizar", descarga el
 * APK con una barra de progreso y abre el instalador del sistema.
 *
 * Flujo:
 *  1) [maybeCheck] decide si toca revisar; si no, no hace nada.
 *  2) Consulta la última versión publicada; si hay versionCode mayor que el instalado, ofrece actualizar.
 *  3) Descarga el APK con OkHttp mostrando progreso y lo abre con un Intent de instalación
 *     (android.intent.action.VIEW + FileProvider).
 */
object AppUpdater {
    // Revisión periódica con la app en primer plano: en cuanto se publica una versión nueva se
    // detecta sin esperar a que se cierre/vuelva a abrir.
    private const val CHECK_INTERVAL_MS = 5 * 60 * 1000L
    // Si la consulta no obtiene respuesta, se reintenta tras este intervalo en vez del completo.
    private const val RETRY_INTERVAL_MS = 60 * 1000L
    // Tras pulsar "Ahora no" en una versión concreta no se vuelve a ofrecer en horas, aunque
    // la app se cierre y reabra.
    private const val DISMISS_SNOOZE_MS = 12 * 60 * 60 * 1000L

    /**
     * One shared client for every download. The 60 s read timeout limits the wait between received
     * bytes, not the whole download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * True from the start of a check until its coroutine ends, so repeated foreground calls don't
     * start parallel fetches.
     */
    @Volatile private var checking = false
    /**
     * True while the offer dialog is open, so a new check can't stack a second dialog on top of
     * it.
     */
    @Volatile private var dialogShowing = false

    fun maybeCheck(activity: Activity, scope: CoroutineScope) {
        // Either flag returns at once, so a call made during a check or while the dialog is open
        // does nothing.
        if (checking || dialogShowing) return
        val now = System.currentTimeMillis()
        // Si se intentó instalar una versión que aún no figura como instalada (p. ej. instalación
        // cancelada), se revisa sin esperar el intervalo.
        val installFailed = LocalStore.pendingUpdateVersion(activity) > UpdateChecker.installedVersionCode(activity)
        // The interval is timed from the stored last-check time. A pending install skips this
        // wait.
        if (!installFailed && now - LocalStore.lastUpdateCheck(activity) < CHECK_INTERVAL_MS) return
        // Set before launching so that a second call made before the coroutine starts already sees
        // the flag.
        checking = true
        scope.launch {
            try {
                val info = UpdateChecker.fetchLatest()
                // Sin respuesta: la marca queda más atrás para reintentar tras RETRY_INTERVAL_MS.
                if (info == null) {
                    // Backdates the mark by the interval minus the retry interval. With 300000 and
                    // 60000, now minus 240000 is stored, so the interval test passes again 60000
                    // ms later.
                    LocalStore.setLastUpdateCheck(activity, now - (CHECK_INTERVAL_MS - RETRY_INTERVAL_MS))
                    return@launch
                }
                // Con respuesta, la próxima revisión espera el intervalo completo.
                LocalStore.setLastUpdateCheck(activity, System.currentTimeMillis())
                // Equal or older versions end the check silently. The mark was already updated, so
                // the next fetch waits the full interval.
                if (info.versionCode <= UpdateChecker.installedVersionCode(activity)) return@launch
                // Una versión descartada hace menos de DISMISS_SNOOZE_MS no se vuelve a ofrecer,
                // salvo que su instalación haya quedado pendiente.
                if (!installFailed
                    && info.versionCode == LocalStore.dismissedUpdateVersion(activity)
                    && System.currentTimeMillis() - LocalStore.dismissedUpdateAt(activity) < DISMISS_SNOOZE_MS
                ) return@launch
                // No enseñar el diálogo sobre una pantalla ya cerrada.
                if (activity.isFinishing || activity.isDestroyed) return@launch
                // Runs on the scope's dispatcher after the fetch returns, so the dialog is built
                // on whatever thread that scope uses.
                showUpdateDialog(activity, scope, info)
            } finally {
                // Cleared even when the fetch throws, so one failed check doesn't block every
                // later one.
                checking = false
            }
        }
    }

    /**
     * Builds the offer text from the optional version name and notes. The listeners clear
     * dialogShowing on every way the dialog can close, and the end of [scope] when its screen goes.
     */
    private fun showUpdateDialog(activity: Activity, scope: CoroutineScope, info: UpdateChecker.UpdateInfo) {
        val msg = buildString {
            append("Hay una versión nueva de LandaVo")
            if (info.versionName.isNotBlank()) append(" (${info.versionName})")
            append(".")
            if (info.notes.isNotBlank()) {
                append("\n\n")
                append(info.notes)
            }
        }
        // Set before show() so that maybeCheck stays quiet until one of the listeners below clears
        // it.
        dialogShowing = true
        AlertDialog.Builder(activity)
            .setTitle("Actualización disponible")
            .setMessage(msg)
            .setPositiveButton("Actualizar") { _, _ ->
                dialogShowing = false
                // No snooze is recorded here, so if the update later fails, the version can be
                // offered again.
                startUpdate(activity, scope, info)
            }
            .setNegativeButton("Ahora no") { _, _ ->
                dialogShowing = false
                // Pospone esta versión durante DISMISS_SNOOZE_MS.
                LocalStore.setDismissedUpdate(
                    activity, info.versionCode, System.currentTimeMillis()
                )
            }
            // Cancelar (atrás, tocar fuera) cuenta igual que «Ahora no».
            .setOnCancelListener {
                // Same effect as the negative button: the dismissed version and its time feed the
                // snooze test in maybeCheck.
                dialogShowing = false
                LocalStore.setDismissedUpdate(activity, info.versionCode, System.currentTimeMillis())
            }
            .show()
        // A screen destroyed with the dialog open (e.g. on rotation) calls no listener; the end of
        // its scope clears the flag, so later checks go on.
        scope.coroutineContext[Job]?.invokeOnCompletion { dialogShowing = false }
    }

    private fun startUpdate(activity: Activity, scope: CoroutineScope, info: UpdateChecker.UpdateInfo) {
        // Android 8.0+ exige permiso especial para instalar APKs desconocidos.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pm = activity.packageManager
            // Without the permission it opens the settings screen and stops. Nothing is recorded,
            // so the offer returns after the next full interval.
            if (!pm.canRequestPackageInstalls()) {
                Toast.makeText(
                    activity,
                    "Permite «instalar apps desconocidas» para LandaVo y vuelve a intentarlo.",
                    Toast.LENGTH_LONG
                ).show()
                try {
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                } catch (ignored: Throwable) {}
                return
            }
        }

        // Horizontal bar from 0 to 100, matching the percentages that downloadApk reports.
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            setPadding(48, 32, 48, 8)
        }
        // Not cancelable, so it stays on screen until the download coroutine dismisses it.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Descargando LandaVo ${info.versionName}…")
            .setView(progress)
            .setCancelable(false)
            .show()

        // Marca intento de instalación: si no se completa, la siguiente revisión no espera el intervalo.
        LocalStore.setPendingUpdateVersion(activity, info.versionCode)

        scope.launch {
            // Parámetros de versión y hora para no recibir una copia cacheada.
            val separator = if (info.apkUrl.contains('?')) "&" else "?"
            // For example, an apkUrl of "…/app.apk?x=1" gets "&v=…&t=…", while one without a query
            // gets "?v=…&t=…".
            val url = "${info.apkUrl}${separator}v=${info.versionCode}&t=${System.currentTimeMillis()}"
            // The blocking download runs on the IO dispatcher. Progress values are posted back to
            // the bar's UI thread.
            val apk = withContext(Dispatchers.IO) {
                downloadApk(activity, url) { pct ->
                    progress.post { progress.progress = pct }
                }
            }
            // Dismissed before any other check, so the progress dialog never stays open on a
            // failed or rejected download.
            dialog.dismiss()
            if (activity.isFinishing || activity.isDestroyed) return@launch
            if (apk == null) {
                Toast.makeText(activity, "No se pudo descargar la actualización. Revisa tu conexión.", Toast.LENGTH_LONG).show()
                return@launch
            }
            // Guarda de seguridad: instala SOLO si el paquete descargado es realmente esta
            // app con el versionCode ofrecido; nunca un APK cualquiera (p. ej. entrada vieja).
            val downloaded = try {
                // Reads the package name and version from the downloaded archive itself rather
                // than trusting the server response.
                activity.packageManager.getPackageArchiveInfo(apk.path, 0)
            } catch (ignored: Throwable) { null }
            val downloadedVc = downloaded?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt()
                else @Suppress("DEPRECATION") it.versionCode
            } ?: -1
            if (downloaded == null
                || downloaded.packageName != activity.packageName
                || downloadedVc != info.versionCode
            ) {
                // The rejected file is removed so a later attempt doesn't find it.
                apk.delete()
                Toast.makeText(
                    activity,
                    "La descarga no era la versión nueva (vc${info.versionCode}). No se instaló nada; vuelve a abrir LandaVo y reintenta.",
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            install(activity, apk)
        }
    }

    /** Descarga el APK en cache/updates/ mostrando progreso. Devuelve null si falla.
     *
     * Se baja a un archivo TEMPORAL y solo se promueve a `landavo-update.apk` cuando quedó
     * completo y no vacío. Así ni una descarga caída ni una respuesta de 0 bytes dejan un APK
     * corrupto en lugar del anterior. */
    private fun downloadApk(activity: Activity, url: String, onProgress: (Int) -> Unit): File? {
        // Any exception, including network errors and timeouts, ends in the catch below and yields
        // null.
        return try {
            val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
            val out = File(dir, "landavo-update.apk")
            val tmp = File(dir, "landavo-update.apk.tmp")
            val req = Request.Builder()
                .url(url)
                // Nunca una copia cacheada.
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            // use closes the response on every path, including the early returns of null from
            // downloadApk.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                // contentLength() is -1 when the size is unknown. The bar then never moves, but
                // the download still completes.
                val total = body.contentLength()
                var read = 0L
                var lastPct = -1
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { fos ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            fos.write(buf, 0, n)
                            read += n
                            if (total > 0) {
                                val pct = ((read * 100) / total).toInt()
                                // Reports only when the percentage changes, so there are at most
                                // 101 callbacks. For 3,276,800 of 6,553,600 bytes it reports 50.
                                if (pct != lastPct) {
                                    lastPct = pct
                                    onProgress(pct)
                                }
                            }
                        }
                    }
                }
                // Solo se promueve una descarga no vacía; una vacía se descarta sin tocar
                // el APK anterior.
                if (tmp.length() <= 0L) {
                    tmp.delete()
                    return@use null
                }
                // The old file is deleted first because renameTo may not replace an existing
                // target.
                if (out.exists()) out.delete()
                if (!tmp.renameTo(out)) {
                    // If the rename fails, the file is copied and the temporary file removed, so
                    // out holds the complete download either way.
                    tmp.copyTo(out, overwrite = true)
                    tmp.delete()
                }
                out
            }
        } catch (ignored: Throwable) {
            null
        }
    }

    private fun install(activity: Activity, apk: File) {
        try {
            // The authority string must match a FileProvider declared for the app, or this throws
            // and the toast below is shown.
            val uri = FileProvider.getUriForFile(
                activity, "com.landavo.app.fileprovider", apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI, since the file lives in this app's
                // private cache.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Starts the installer in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (ignored: Throwable) {
            Toast.makeText(activity, "No se pudo abrir el instalador.", Toast.LENGTH_LONG).show()
        }
    }
}
