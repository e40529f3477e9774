/*
 * Records how the app's previous process ended, using the platform's historical exit reasons on
 * Android 11 and later. capture is the only public entry point. It fetches up to five recent exits
 * and may store a long key=value record, with a large trace slice, for one of them. It then stores
 * a one-line summary of the newest exit with a short trace slice. readTrace and readFullTrace read
 * the same trace stream with different caps, and reasonLabel feeds both texts; errors are
 * swallowed rather than reaching the caller.
 */
package com.landavo.app.data

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets

/**
 * Captura el último cierre del proceso (API 30+) y lo persiste en [LocalStore]:
 * un resumen de una línea en [LocalStore.saveLastExit] y, aparte, el registro
 * completo de un cierre en [LocalStore.saveFullExit].
 */
object ExitReasons {

    // Tope de caracteres de la traza que va en el resumen.
    private const val MAX_TRACE_CHARS = 4096

    // Topes de la traza que va en el registro completo.
    private const val MAX_FULL_TRACE_BYTES = 256 * 1024
    /**
     * Applied after decoding: 262,144 ASCII bytes decode to 262,144 chars, which this cuts to
     * 122,880.
     */
    private const val MAX_FULL_TRACE_CHARS = 120 * 1024

    /**
     * Lee los últimos [ApplicationExitInfo] y actualiza [LocalStore.lastExit] con un
     * resumen del más reciente. Guarda también el registro completo
     * ([LocalStore.fullExit]) del cierre nativo más reciente o, si no lo hay y aún no
     * existe un registro completo, del último cierre. Cualquier fallo se ignora en
     * silencio. No hace nada en Android < 11.
     */
    fun capture(context: Context) {
        // Because runCatching is inline, each return below leaves capture itself, and any
        // exception thrown here is discarded.
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
            // pid 0 asks for every process of the package, capped at five entries, newest first,
            // so index 0 is the latest exit. A failed query becomes an empty list and ends
            // capture.
            val exits = runCatching { am.getHistoricalProcessExitReasons(context.packageName, 0, 5) }
                .getOrNull().orEmpty()
            val info = exits.firstOrNull() ?: return

            // Cierre nativo más reciente; si no hay, el último cierre sólo cuando todavía
            // no hay un registro completo guardado.
            val fullInfo = exits.firstOrNull { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
                ?: info.takeIf { LocalStore.fullExit(context) == null }
            // A timestamp of zero or less skips the full record, and so does one equal to what
            // LocalStore.exitTs returns.
            if (fullInfo != null && fullInfo.timestamp > 0
                && fullInfo.timestamp != LocalStore.exitTs(context)
            ) {
                // A separate runCatching, so a failure while building or saving the full record
                // still lets the summary below be written.
                runCatching {
                    LocalStore.saveFullExit(
                        context,
                        fullInfo.timestamp,
                        buildFullRecord(context, fullInfo),
                    )
                }
            }

            val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.US)
            // The summary has the shape label · status N · day/month hour:minute, then an optional
            // process suffix and description, then the trace after a 'Traza:' line.
            val sb = StringBuilder(reasonLabel(info.reason))
            sb.append(" · status ").append(info.status)
            sb.append(" · ").append(fmt.format(Date(info.timestamp)))
            // Sólo la parte del nombre del proceso después del paquete (vacío = proceso principal).
            info.processName?.removePrefix(context.packageName)?.takeIf { it.isNotBlank() }
                ?.let { sb.append(" · proc ").append(it) }
            // A description that throws or is blank counts as none.
            val desc = runCatching { info.description }.getOrNull()?.takeIf { it.isNotBlank() }
            desc?.let { sb.append(" · ").append(it) }
            // The summary trace is capped twice: by bytes in the readTrace loop, then by
            // MAX_TRACE_CHARS chars.
            readTrace(info)?.let { sb.append("\nTraza:\n").append(it) }
            LocalStore.saveLastExit(context, sb.toString())
        }
    }

    /** Lee el comienzo de la traza del sistema; null si no hay traza o falla la
     *  lectura. El stream se cierra siempre con `use`. */
    private fun readTrace(info: ApplicationExitInfo): String? = runCatching {
        info.traceInputStream?.use { stream ->
            val buf = ByteArrayOutputStream()
            val chunk = ByteArray(2048)
            var read = 0
            // The cap is checked before each read, so the buffer can pass 8,192 bytes by up to
            // 2,047. Four full 2,048-byte reads stop exactly at 8,192.
            while (read < 8 * 1024) {
                val n = stream.read(chunk)
                // read returns -1 at end of stream; an empty or blank result then becomes null.
                if (n <= 0) break
                buf.write(chunk, 0, n)
                read += n
            }
            // Decoding a byte-cut buffer can turn a multi-byte UTF-8 sequence split at the end
            // into a replacement character.
            val text = buf.toByteArray().takeIf { it.isNotEmpty() }
                ?.let { String(it, Charsets.UTF_8).take(MAX_TRACE_CHARS) }
            text?.takeIf { it.isNotBlank() }
        }
    }.getOrNull()

    /**
     * Registro completo de un cierre, con la traza del sistema
     * (getTraceInputStream).
     */
    private fun buildFullRecord(context: Context, info: ApplicationExitInfo): String {
        val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
        val sb = StringBuilder()
        // One key=value field per line; reason and timestamp carry both the raw number and a
        // readable form.
        sb.append("reason=").append(info.reason).append(" (").append(reasonLabel(info.reason)).append(")")
        sb.append("\nstatus=").append(info.status)
        sb.append("\ntimestamp=").append(info.timestamp).append(" (").append(fmt.format(Date(info.timestamp))).append(")")
        // A null process name falls back to the package name; unlike the summary, the name is not
        // shortened.
        sb.append("\nprocess=").append(info.processName ?: context.packageName)
        sb.append("\ndescription=").append(runCatching { info.description }.getOrNull()?.takeIf { it.isNotBlank() } ?: "—")
        sb.append("\n--- Traza del sistema (getTraceInputStream, entera) ---\n")
        sb.append(readFullTrace(info) ?: "(sin traza)")
        // Sin caracteres de control (p. ej. NUL).
        return sb.toString().sanitizeForPostgresText()
    }

    /** Traza completa (hasta [MAX_FULL_TRACE_CHARS]) para el registro completo.
     *  Misma lectura que [readTrace], con topes mayores. */
    private fun readFullTrace(info: ApplicationExitInfo): String? = runCatching {
        info.traceInputStream?.use { stream ->
            val buf = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            var read = 0
            // Same loop as readTrace, so it can overshoot 262,144 bytes by part of one 8,192-byte
            // chunk before the char cut.
            while (read < MAX_FULL_TRACE_BYTES) {
                val n = stream.read(chunk)
                if (n <= 0) break
                buf.write(chunk, 0, n)
                read += n
            }
            val text = buf.toByteArray().takeIf { it.isNotEmpty() }
                ?.let { String(it, Charsets.UTF_8).take(MAX_FULL_TRACE_CHARS) }
            text?.takeIf { it.isNotBlank() }
        }
    }.getOrNull()

    // Etiqueta legible de `getReason()`.
    private fun reasonLabel(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "no respondió (ANR)"
        ApplicationExitInfo.REASON_CRASH -> "caída (CRASH)"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "caída nativa (CRASH_NATIVE)"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "murió una dependencia (DEPENDENCY_DIED)"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "recurso excesivo (EXCESSIVE_RESOURCE_USAGE)"
        ApplicationExitInfo.REASON_EXIT_SELF -> "salida normal (EXIT_SELF)"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "fallo al iniciar (INITIALIZATION_FAILURE)"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "memoria baja (LOW_MEMORY)"
        ApplicationExitInfo.REASON_OTHER -> "otra (OTHER)"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "cambio de permisos (PERMISSION_CHANGE)"
        ApplicationExitInfo.REASON_SIGNALED -> "señal del sistema (SIGNALED)"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "petición del usuario (USER_REQUESTED)"
        ApplicationExitInfo.REASON_USER_STOPPED -> "detenida por el usuario (USER_STOPPED)"
        else -> "motivo $reason"
    }
}
