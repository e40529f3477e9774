/*
 * Alerts the user to an incoming message by holding the CPU awake briefly, playing the system
 * notification sound once and vibrating once. Each of the three steps has its own try block, so a
 * missing service or a refused call skips only that step. The wake lock and its pending release
 * are shared object state, and the release always runs on the main looper.
 */
package com.landavo.app.notify

import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Aviso de un MENSAJE entrante:
 *  - toma un wake lock breve,
 *  - reproduce el tono de notificación del sistema,
 *  - vibra.
 *
 * Nunca lanza excepciones (protegido con Throwable).
 */
object MsgAlerter {

    /**
     * Bound to the main looper, so the delayed release runs on the main thread whatever thread
     * called alert.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null

    fun alert(context: Context) {
        val app = context.applicationContext
        // 1) Wake lock breve (se libera a los 6 s, caduca a los 10 s)
        try {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            // A new lock is made only when none is held. A second alert inside the window reuses
            // the held lock, so the 10 s timeout from the first acquire is not extended; only the
            // 6 s release is pushed back.
            if (wakeLock == null || wakeLock?.isHeld != true) {
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "landavo:msg-alert"
                )
                wakeLock?.acquire(10_000L)
            }
            // Dropping the pending release first leaves at most one queued release, timed from the
            // latest alert. For alerts at t=0 and t=3 s, the release runs at t=9 s, but the
            // timeout set at t=0 still ends the lock at t=10 s.
            handler.removeCallbacks(releaseWl)
            handler.postDelayed(releaseWl, 6_000L)
        } catch (_: Throwable) {}

        // 2) Tono de notificación (se reproduce una sola vez)
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // The safe calls below skip tone setup and playback when no ringtone is returned for
            // the URI.
            val ringtone = RingtoneManager.getRingtone(app, uri)
            // setLooping exists only from API 28; older versions play with the ringtone's default
            // behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone?.isLooping = false
            }
            ringtone?.play()
        } catch (_: Throwable) {}

        // 3) Vibración breve
        try {
            // as? gives null instead of throwing when the service is absent or is not a Vibrator,
            // and the safe calls then skip vibration.
            val vib = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // VibrationEffect needs API 26; older devices use the millisecond overload with the
            // same 250 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib?.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vib?.vibrate(250L)
            }
        } catch (_: Throwable) {}
    }

    private val releaseWl = Runnable { releaseWakeLock() }

    private fun releaseWakeLock() {
        try {
            val wl = wakeLock
            if (wl != null && wl.isHeld) wl.release()
        } catch (_: Throwable) {}
        // Cleared even when release throws, so the next alert always builds a fresh lock.
        wakeLock = null
    }
}
