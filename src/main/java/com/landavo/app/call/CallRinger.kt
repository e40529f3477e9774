/*
 * Plays the incoming-call alert from one process-wide object. start() takes a partial wake lock,
 * loops a bundled raw sound (or the default system ringtone if that fails), starts a repeating
 * vibration and schedules stop() on the main looper after 45 seconds. stop() releases everything
 * and clears every field. Both methods are synchronized, and the ringing flag turns repeated calls
 * into no-ops.
 */
package com.landavo.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator

import com.landavo.app.R

/**
 * Anillo del teléfono para las llamadas. Una bandera compartida evita tocar dos veces
 * si se pide arrancar mientras ya suena, y un timeout lo apaga si nadie contesta.
 */
object CallRinger {
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var ringtone: Ringtone? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read by isRinging without taking the lock, which is why it is volatile; it is written only
     * inside the synchronized methods.
     */
    @Volatile private var ringing = false
    private val autoStop = Runnable { stop() }

    val isRinging get() = ringing

    @Synchronized
    fun start(context: Context) {
        if (ringing) return
        // Set before any resource is created, so even if every step below fails, the ringer counts
        // as ringing until stop() or the timeout runs.
        ringing = true
        val app = context.applicationContext
        runCatching {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "landavo:call-ringer")
            // The 90-second cap outlasts the 45-second auto stop, so stop() normally releases the
            // lock before it expires.
            wakeLock?.acquire(90_000)
        }
        runCatching {
            MediaPlayer().apply {
                // Stored first, so stop() still releases the player if setDataSource, prepare or
                // start throws and the fallback ringtone plays instead.
                player = this
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                val uri = Uri.parse("android.resource://${app.packageName}/${R.raw.call_ringtone}")
                setDataSource(app, uri)
                isLooping = true
                prepare()
                start()
            }
        }.onFailure {
            // Respaldo por si el audio propio falla: el tono por defecto del teléfono.
            runCatching {
                ringtone = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                // Ringtone looping is only set on API 28 and above; on older versions the fallback
                // tone is not told to loop.
                if (Build.VERSION.SDK_INT >= 28) ringtone?.isLooping = true
                ringtone?.play()
            }
        }
        runCatching {
            vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            val pattern = longArrayOf(0, 900, 700, 900, 700)
            // Repeat index 0 loops the whole pattern (no delay, 900 ms on, 700 ms off, twice per
            // cycle) until cancel() in stop().
            if (Build.VERSION.SDK_INT >= 26) vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            else @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
        }
        // Removing first leaves exactly one pending timeout.
        handler.removeCallbacks(autoStop)
        handler.postDelayed(autoStop, 45_000)
    }

    @Synchronized
    fun stop() {
        if (!ringing) return
        ringing = false
        handler.removeCallbacks(autoStop)
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { vibrator?.cancel() }
        vibrator = null
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        wakeLock = null
    }
}
