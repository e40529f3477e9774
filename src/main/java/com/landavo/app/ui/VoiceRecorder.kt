/*
 * Records one voice note at a time with MediaRecorder into a temporary file under the given cache
 * directory, then hands back its bytes or throws them away. start tries audio sources and codec
 * settings in turn until one prepares and starts, and stores the recorder, output file, mime type
 * and start time. pause and resume keep a running total of paused time, which elapsedMs subtracts.
 * stop or discard must end each session: both release the recorder, clear the timing and delete
 * the file, and stop reads the bytes first. isRecording depends only on whether recorder is
 * non-null.
 */
package com.landavo.app.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Grabación de notas de voz con la API pública de Android [MediaRecorder].
 *
 *  • Fuentes de audio probadas en orden: [MediaRecorder.AudioSource.VOICE_COMMUNICATION]
 *    y luego [MediaRecorder.AudioSource.MIC].
 *  • Salida Opus en contenedor WebM cuando el equipo la soporta, con respaldo en cadena
 *    a AAC / HE-AAC / AMR si no.
 *  • Al soltar se detiene el codec y se entregan los bytes del archivo tal cual.
 *
 * Flujo: [start] → ([pause]/[resume])* → [stop] (devuelve los bytes listos) o [discard].
 */
class VoiceRecorder {

    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    /**
     * Replaced by start with the mime type of the setting that actually started.
     */
    private var mime: String = "audio/webm;codecs=opus"

    var paused = false
        private set

    /**
     * A value of 0 means no session is running, so elapsedMs returns 0.
     */
    private var startMs = 0L
    /**
     * Total length of all finished pauses; the current pause is counted separately through
     * pauseStartMs.
     */
    private var pausedMs = 0L
    private var pauseStartMs = 0L

    val isRecording: Boolean get() = recorder != null
    fun currentMime(): String = mime

    /** Milisegundos grabados hasta AHORA (descuenta los tiempos en pausa). */
    fun elapsedMs(): Long {
        if (startMs == 0L) return 0L
        // Example: a session started at t=1000, with 2000 ms of earlier pauses, paused again since
        // t=9000 and read at t=10000, gives 10000-1000-2000-1000 = 6000 ms.
        val extraPause = if (paused) System.currentTimeMillis() - pauseStartMs else 0L
        return (System.currentTimeMillis() - startMs - pausedMs - extraPause)
    }

    /**
     * Empieza a grabar. Recorre las fuentes de audio y, para cada una, una cadena de
     * configuraciones de codec con respaldo. Devuelve el mime real de lo grabado.
     */
    fun start(context: Context, cacheDir: File): String {
        val attempts = listOf(
            RecConfig(MediaRecorder.OutputFormat.WEBM, MediaRecorder.AudioEncoder.OPUS, "audio/webm;codecs=opus"),
            RecConfig(MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, "audio/mp4"),
            RecConfig(MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.HE_AAC, "audio/mp4"),
            RecConfig(MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AMR_NB, "audio/3gpp")
        )
        var lastErr: Exception? = null
        // The source loop is the outer one, so all four codec settings are tried with
        // VOICE_COMMUNICATION before MIC, for at most eight attempts.
        for (source in listOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC)) {
            for (cfg in attempts) {
                var r: MediaRecorder? = null
                try {
                    val f = File(cacheDir, "voice-${System.currentTimeMillis()}.tmp")
                    // From API 31 the recorder is built with the Context; older versions use the
                    // no-argument constructor.
                    r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
                    r.setAudioSource(source)
                    r.setOutputFormat(cfg.format)
                    r.setAudioEncoder(cfg.encoder)
                    r.setAudioEncodingBitRate(BITRATE)
                    // voz: 16 kHz; AMR-NB only takes 8 kHz.
                    r.setAudioSamplingRate(if (cfg.encoder == MediaRecorder.AudioEncoder.AMR_NB) 8_000 else 16_000)
                    r.setMaxFileSize(MAX_BYTES)
                    r.setOutputFile(f.absolutePath)
                    r.prepare()
                    r.start()
                    // Fields are set only after prepare and start succeed, so a failed attempt
                    // never becomes the active session.
                    recorder = r
                    outFile = f
                    mime = cfg.mime
                    startMs = System.currentTimeMillis()
                    pausedMs = 0L
                    paused = false
                    return mime
                } catch (e: Exception) {
                    lastErr = e
                    // The half-built recorder is released, and any error from release is ignored
                    // so the next setting can still be tried.
                    runCatching { r?.release() }
                    recorder = null
                }
            }
        }
        // Only the message of the last failed attempt is reported.
        throw IllegalStateException("No se pudo empezar a grabar en este teléfono: ${lastErr?.message}")
    }

    /** Pausa la grabación. */
    fun pause() {
        val r = recorder ?: return
        if (paused) return
        try {
            // paused and pauseStartMs change only after r.pause() returns, so an unsupported pause
            // leaves the timing unchanged.
            r.pause(); paused = true; pauseStartMs = System.currentTimeMillis()
        } catch (_: Exception) { /* pausar no soportado: se ignora */ }
    }

    /** Reanuda tras [pause]. */
    fun resume() {
        val r = recorder ?: return
        if (!paused) return
        try {
            // The length of the pause that just ended is added to pausedMs.
            r.resume(); paused = false; pausedMs += System.currentTimeMillis() - pauseStartMs
        } catch (_: Exception) { /* no soportado */ }
    }

    /** Detiene y devuelve los BYTES de la nota de voz ya finalizada. */
    fun stop(): ByteArray? {
        val r = recorder ?: return null
        // recorder is cleared before stopping, so isRecording is already false if stop or release
        // throws.
        recorder = null
        try { r.stop() } catch (_: Exception) { /* grabación muy corta */ }
        finally { runCatching { r.release() } }
        val f = outFile
        outFile = null
        startMs = 0L
        paused = false
        // Gives null if the file is missing or cannot be read; the file is still deleted below.
        val bytes = f?.takeIf { it.exists() }?.let { runCatching { it.readBytes() }.getOrNull() }
        runCatching { f?.delete() }
        return bytes
    }

    /** Descarta la grabación en curso sin producir nada. */
    fun discard() {
        val r = recorder ?: return
        recorder = null
        // Errors are ignored because the output is discarded anyway.
        runCatching { r.stop() }
        runCatching { r.release() }
        runCatching { outFile?.delete() }
        outFile = null
        startMs = 0L
        paused = false
    }

    /**
     * Links an output format and encoder to the mime type that start reports.
     */
    private data class RecConfig(val format: Int, val encoder: Int, val mime: String)

    companion object {
        /** ~32 kbps para voz. */
        const val BITRATE = 32_000
        /** Techo de tamaño del archivo grabado. */
        const val MAX_BYTES = 6_000_000L
        /** Duración mínima útil de una nota. */
        const val MIN_MS = 1_000L
    }
}
