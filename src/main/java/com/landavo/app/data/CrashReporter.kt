/*
 * Gathers the saved exit record and the last-call log file, builds a plain-text report with app
 * and device details, and submits it through ChatRepository as detailed feedback. Both
 * reportIfPending and sendNow go through doReport, which decides whether to skip, builds the text
 * with buildReport and writes one of the four state codes to LocalStore. After a successful upload
 * the exit timestamp is stored, so the normal path skips that same exit later. The inFlight flag
 * is only consulted by reportIfPending; sendNow does not check it.
 */
package com.landavo.app.data

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reportero automático de crashes.
 *
 * Junta el expediente de la última salida guardado en LocalStore (fullExit) y el
 * registro de la última llamada, y lo envía como feedback detallado mediante
 * ChatRepository, con la cabecera 'CRASH-REPORT'.
 *
 * Dedupe:
 *  - Marca cada salida reportada por su timestamp (LocalStore.exitTs). En el modo
 *    normal la misma salida no se vuelve a subir; el modo forzado (sendNow) sí la sube.
 */
object CrashReporter {

    /** Evita disparar más de una corrutina de reporte en paralelo. */
    private val inFlight = AtomicBoolean(false)

    /**
     * Sube el expediente pendiente de la última salida, si aún no se ha reportado.
     * Los errores se tragan.
     */
    suspend fun reportIfPending(context: Context) {
        // Returns at once while another reportIfPending call holds the flag, taken in one atomic
        // step; the finally block clears it even when doReport throws.
        if (!inFlight.compareAndSet(false, true)) return
        try {
            doReport(context.applicationContext, force = false)
        } catch (_: Throwable) {
            // Nunca tumbar la app por reportar un crash. Si algo falla, al menos vive.
        } finally {
            inFlight.set(false)
        }
    }

    /**
     * Versión forzada — siempre prueba a subir, aunque el último crash reportado ya
     * se mandó.
     *
     * Devuelve el estado anotado en LocalStore tras el intento, o
     * [STATE_SIN_EXPEDIENTE] si no hay ninguno.
     */
    suspend fun sendNow(context: Context): String {
        val app = context.applicationContext
        try {
            doReport(app, force = true)
        } catch (_: Throwable) { /* nunca tumba la app */ }
        // In forced mode every path through doReport writes a state, but if it threw before doing
        // so, whatever state an earlier attempt left is returned.
        val estado = LocalStore.exitReportState(context)
        return estado ?: STATE_SIN_EXPEDIENTE
    }

    private suspend fun doReport(context: Context, force: Boolean) {
        val exitTs = LocalStore.exitTs(context)
        val exitData = LocalStore.fullExit(context)
        val ultimaLlamada = readCallLog(context)

        // Si no hay expediente guardado (fullExit vacío y sin registro de llamada),
        // no hay nada que reportar: es transparente pero avisa en el estado.
        if (exitData == null && ultimaLlamada == null) {
            // This state is written in both modes, so even a normal call records that nothing was
            // found.
            LocalStore.setExitReportState(context, STATE_SIN_EXPEDIENTE, null)
            return
        }

        // Sin salida registrada ni expediente, solo el modo forzado envía la última llamada.
        if (exitTs <= 0 && exitData == null && !force) {
            return
        }

        // Si nos cogió un kill/crash (exitTs > 0) y ya lo reportamos, no insistir.
        // En modo forzado saltamos este dedupe porque el usuario pidió explícitamente.
        if (!force && exitTs > 0 && LocalStore.exitReported(context) == exitTs) {
            return
        }

        val profileId = SessionStore.getProfileId(context)
        // Without a profile nothing is sent and the exit stays unmarked, so a later call tries
        // again.
        if (profileId == null) {
            LocalStore.setExitReportState(context, STATE_SIN_SESION, null)
            return
        }
        val username = SessionStore.getUsername(context) ?: ""

        // Arma el reporte con todo lo que tenemos (fullExit + última llamada).
        val reporte = buildReport(context, exitData, ultimaLlamada)

        // El envío devuelve Result en lugar de lanzar si falla.
        val envio = ChatRepository.sendFeedbackDetailed(profileId, username, reporte)
        if (envio.isSuccess) {
            // Only a positive timestamp is marked, so a report built from the call log alone
            // leaves the dedupe value untouched.
            if (exitTs > 0) {
                LocalStore.setExitReported(context, exitTs)
            }
            LocalStore.setExitReportState(context, STATE_INSERT_OK, null)
        } else {
            val e = envio.exceptionOrNull()
            // Falls back to toString when the message is null; newlines become spaces so the
            // stored state stays on one line.
            val desc = e?.message ?: e?.toString() ?: "error desconocido"
            LocalStore.setExitReportState(context, STATE_INSERT_FALLO, desc.replace('\n', ' '))
        }
    }

    /** Lee el archivo de la última llamada y el de crashes, recortados a sus últimos 6000 caracteres. */
    private fun readCallLog(context: Context): String? {
        // Any read error gives null, just like a missing or blank file. Example: an 8000-character
        // log keeps only its last 6000 characters.
        return try {
            // The crash recorder of LandaVoApp appends its traces to last-crash.txt, read after the
            // call log.
            val text = listOf("ultima-llamada.txt", "last-crash.txt").map { File(context.filesDir, it) }
                .filter { it.exists() }.joinToString("") { it.readText() }
            if (text.isBlank()) null
            else if (text.length > 6000) text.takeLast(6000) else text
        } catch (_: Throwable) { null }
    }

    /**
     * Writes the header and device line, then adds each section only when its input is present;
     * missing Build values become "?" or empty.
     */
    private fun buildReport(context: Context, fullExit: String?, callLog: String?): String {
        return buildString {
            append("CRASH-REPORT\n")
            append("LandaVo vc").append(LocalStore.appVersionCode(context))
            append(" · Android ").append(android.os.Build.VERSION.RELEASE ?: "?")
            append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")")
            append(" · ").append(android.os.Build.MANUFACTURER ?: "").append(' ')
                .append(android.os.Build.MODEL ?: "")
            append("\n\n")
            if (fullExit != null) {
                append("=== ACTA DE DEFUNCIÓN (ApplicationExitInfo) ===\n")
                append(fullExit)
                append("\n\n")
            }
            if (!callLog.isNullOrBlank()) {
                append("=== ÚLTIMA LLAMADA ===\n")
                append(callLog)
                // Guarantees the log ends with a newline before the extra one, leaving exactly one
                // blank line after the section.
                if (!callLog.endsWith("\n")) append("\n")
                append("\n")
            }
        }.sanitizeForPostgresText()
    }

    // Códigos de estado que quedan en LocalStore tras cada intento de reporte.
    const val STATE_SIN_EXPEDIENTE  = "sin-expediente"
    const val STATE_SIN_SESION      = "sin-sesion"
    const val STATE_INSERT_OK       = "insert-ok"
    const val STATE_INSERT_FALLO    = "insert-fallo"
}
