/*
 * Signals an event with a vibration pattern and three tones, without posting a notification. alert
 * runs the two parts separately, each inside runCatching, so a missing vibrator or a tone
 * generator that fails to open does not stop the other part or reach the caller. The later tones
 * and the generator's release are scheduled on a main-looper Handler.
 */
package com.landavo.app.ui

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Alerta breve: vibración + 3 pitidos, sin notificación. */
object RadioAlert {

    fun alert(context: Context) {
        runCatching { vibrate(context) }
        runCatching { beepThrice() }
    }

    /** 3 pulsos de vibración. */
    private fun vibrate(context: Context) {
        // pulsos de 150, 150 y 200 ms separados por pausas de 70 ms; sin repetición
        val timings = longArrayOf(0, 150, 70, 150, 70, 200)
        // Android 12 and later use VibratorManager, Android 8 to 11 use VibrationEffect, and older
        // versions use the long-array call. A repeat index of -1 plays the pattern once.
        val vibrator: Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vibrator = manager?.defaultVibrator
            vibrator?.vibrate(VibrationEffect.createWaveform(timings, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(timings, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(timings, -1)
            }
        }
    }

    /** 3 pitidos breves; el generador se libera pasado ~1 s. */
    private fun beepThrice() {
        // The volume of 80 is on ToneGenerator's 0 to 100 scale.
        val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        // The beeps start at 0, 240 and 480 ms, and the last one ends near 680 ms. Each delayed
        // call has its own runCatching because it runs outside alert's.
        mainHandler.postDelayed({ runCatching { tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150) } }, 240)
        mainHandler.postDelayed({ runCatching { tg.startTone(ToneGenerator.TONE_PROP_BEEP, 200) } }, 480)
        // Release runs well after the final tone has ended.
        mainHandler.postDelayed({ runCatching { tg.release() } }, 1100)
    }

    /**
     * The main looper is used so the delays work even when alert is called from a thread without a
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
}
