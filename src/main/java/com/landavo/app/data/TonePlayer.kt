/*
 * Plays the app's chat sounds, either by synthesizing short tone patterns into 16-bit mono PCM for
 * a static AudioTrack, or by playing a raw resource or a base64 data URL through MediaPlayer. When
 * a resource or data URL cannot be played, it falls back to a synthesized pattern. toneSteps turns
 * a tone id into Step records, renderSteps turns those into samples, and playSynth loads the
 * samples into a track. All playback shares the object's single set of player fields. Each public
 * play method reaches stopAll before it starts, so only one sound is held at a time.
 */
package com.landavo.app.data

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.Ringtone
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.landavo.app.R
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

object TonePlayer {
    /**
     * Used both to size the rendered samples and as the AudioTrack rate, so pitch and duration
     * stay right as long as both keep using this value.
     */
    private const val SAMPLE_RATE = 22050
    /**
     * Handles to the sound currently held; stopAll stops and releases them and clears the fields.
     */
    private var audioTrack: AudioTrack? = null
    private var mediaPlayer: MediaPlayer? = null
    private var notifRingtone: Ringtone? = null
    /**
     * Cache file written by playDataUrl; kept here so that stopAll can delete it.
     */
    private var tempFile: File? = null

    /**
     * frequency is the start frequency in Hz, endFrequency the end frequency (0 or equal to
     * frequency means a steady pitch), duration the length and gap the silence before the step,
     * both in seconds. volume is scaled by 3 and capped at 0.9 when rendered, and silent replaces
     * the tone with duration seconds of silence.
     */
    data class Step(
        val frequency: Double,
        val endFrequency: Double = 0.0,
        val duration: Double = 0.15,
        val type: String = "sine",
        val volume: Double = 0.15,
        val gap: Double = 0.0,
        val silent: Boolean = false,
    )

    /**
     * The result is never empty: an unknown id yields a single 0.15 s, 880 Hz sine beep.
     */
    fun toneSteps(id: String): List<Step> {
        val steps = mutableListOf<Step>()
        when (id) {
            "ding-dong" -> {
                steps.addStep(659.0, duration = 0.4, type = "sine", volume = 0.18)
                steps.addStep(523.0, duration = 0.6, type = "sine", volume = 0.18, gap = 0.05)
            }
            "mel-tranquila" -> listOf(392.0, 440.0, 494.0, 440.0, 349.0, 392.0).forEach {
                steps.addStep(it, duration = 0.34, type = "triangle", volume = 0.11)
            }
            "mel-alegre" -> listOf(523.0, 659.0, 784.0, 659.0, 880.0, 784.0, 659.0, 587.0).forEach {
                steps.addStep(it, duration = 0.17, type = "triangle", volume = 0.13)
            }
            "mel-tropical" -> listOf(523.0, 587.0, 659.0, 784.0, 659.0, 587.0, 523.0, 659.0).forEach {
                steps.addStep(it, duration = 0.15, type = "triangle", volume = 0.13)
            }
            "telefono-antiguo" -> repeat(2) {
                // Even indices get 1046 Hz and odd ones 1318 Hz, so each ring is 16 pulses of
                // 0.045 s, about 0.72 s.
                repeat(16) { steps.addStep(if (it % 2 == 1) 1318.0 else 1046.0, duration = 0.045, type = "square", volume = 0.055) }
                // Pause between rings: a short step turned silent, preceded by a long gap
                steps.addStep(0.0, duration = 0.01, type = "sine", volume = 0.0, gap = 0.5)
                // addStep cannot set silent, so the last element is replaced by a copy; each ring
                // ends with 0.5 s of gap plus 0.01 s of silence.
                steps[steps.lastIndex] = steps.last().copy(silent = true)
            }
            "telefono-digital" -> {
                steps.addStep(1420.0, duration = 0.10, type = "sine", volume = 0.16)
                steps.addStep(1420.0, duration = 0.10, type = "sine", volume = 0.16, gap = 0.07)
                steps.addStep(1180.0, duration = 0.16, type = "sine", volume = 0.16, gap = 0.07)
            }
            "pajaro-loco" -> {
                repeat(3) {
                    steps.addStep(2300.0, endFrequency = 3300.0, duration = 0.06, type = "sine", volume = 0.14)
                    steps.addStep(3100.0, endFrequency = 2100.0, duration = 0.06, type = "sine", volume = 0.14)
                }
                repeat(6) { steps.addStep(if (it % 2 == 1) 2900.0 else 2500.0, duration = 0.045, type = "sine", volume = 0.13) }
                steps.addStep(2000.0, endFrequency = 3400.0, duration = 0.12, type = "sine", volume = 0.14, gap = 0.05)
            }
            "pato" -> repeat(4) {
                // Only repeats after the first get a gap, so the pattern starts without a delay.
                steps.addStep(230.0, endFrequency = 85.0, duration = 0.13, type = "square", volume = 0.13, gap = if (it > 0) 0.05 else 0.0)
            }
            "rana" -> repeat(3) {
                steps.addStep(95.0, endFrequency = 55.0, duration = 0.16, type = "square", volume = 0.16, gap = if (it > 0) 0.06 else 0.0)
                steps.addStep(120.0, endFrequency = 70.0, duration = 0.10, type = "square", volume = 0.12)
            }
            "risa" -> repeat(5) {
                // Each repeat lowers both ends of the sweep, so the fifth (it = 4) runs from 380
                // Hz down to 220 Hz.
                steps.addStep(560.0 - it * 45.0, endFrequency = 320.0 - it * 25.0, duration = 0.11, type = "square", volume = 0.10, gap = if (it > 0) 0.04 else 0.0)
            }
            "gallo" -> {
                steps.addStep(620.0, endFrequency = 940.0, duration = 0.11, type = "sawtooth", volume = 0.10)
                steps.addStep(720.0, endFrequency = 1080.0, duration = 0.11, type = "sawtooth", volume = 0.10, gap = 0.03)
                steps.addStep(540.0, endFrequency = 1240.0, duration = 0.22, type = "sawtooth", volume = 0.12, gap = 0.03)
                steps.addStep(980.0, endFrequency = 380.0, duration = 0.30, type = "sawtooth", volume = 0.11, gap = 0.02)
            }
            "corneta-payaso" -> {
                steps.addStep(392.0, endFrequency = 370.0, duration = 0.16, type = "square", volume = 0.12)
                steps.addStep(392.0, endFrequency = 370.0, duration = 0.16, type = "square", volume = 0.12, gap = 0.06)
                steps.addStep(330.0, endFrequency = 262.0, duration = 0.34, type = "square", volume = 0.12, gap = 0.06)
            }
            else -> steps.addStep(880.0, duration = 0.15, type = "sine", volume = 0.15)
        }
        return steps
    }

    /**
     * Passes its arguments in order to the Step constructor, and always leaves silent false.
     */
    private fun MutableList<Step>.addStep(
        frequency: Double,
        endFrequency: Double = 0.0,
        duration: Double = 0.15,
        type: String = "sine",
        volume: Double = 0.15,
        gap: Double = 0.0,
    ) {
        add(Step(frequency, endFrequency, duration, type, volume, gap))
    }

    /**
     * Each step adds its gap as silence, then duration seconds of waveform; for example, a
     * duration of 0.4 gives 8820 samples at 22050 Hz.
     */
    private fun renderSteps(steps: List<Step>): ShortArray {
        val samples = mutableListOf<Short>()
        fun pushSilence(seconds: Double) {
            // toInt truncates, so a 0.05 s gap becomes 1102 samples rather than 1102.5.
            repeat((seconds * SAMPLE_RATE).toInt()) { samples.add(0) }
        }
        steps.forEach { step ->
            pushSilence(step.gap)
            if (step.silent) {
                pushSilence(step.duration)
                return@forEach
            }
            val total = (step.duration * SAMPLE_RATE).toInt()
            // Frequencies under 30 Hz are raised to 30, which also keeps the end/start ratio below
            // from dividing by zero.
            val start = max(30.0, step.frequency)
            val end = if (step.endFrequency > 0.0 && step.endFrequency != step.frequency) max(30.0, step.endFrequency) else start
            // For example, volume 0.18 gives an amplitude of 0.54, while any volume above 0.3 is
            // capped at 0.9.
            val amp = (step.volume * 3.0).coerceIn(0.0, 0.9)
            var phase = 0.0
            repeat(total) { i ->
                // Exponential frequency sweep from start to end
                val progress = i / total.toDouble()
                // Interpolates geometrically; for the 230 to 85 Hz sweep, the halfway point is 230
                // × sqrt(85/230), about 140 Hz.
                val freq = start * (end / start).pow(progress)
                // Phase is accumulated sample by sample rather than computed from freq × time, so
                // a changing frequency does not make the waveform jump.
                phase += 2.0 * Math.PI * freq / SAMPLE_RATE
                // Short fade-in and fade-out to avoid clicks
                val env = min(1.0, i / (SAMPLE_RATE * 0.015)) * min(1.0, (total - i) / (SAMPLE_RATE * 0.02))
                val wave = when (step.type) {
                    "square" -> if (sin(phase) >= 0) 1.0 else -1.0
                    "triangle" -> {
                        // Phase only grows, so x is the fraction of the current cycle in [0, 1);
                        // the triangle is 1 at x = 0, −1 at 0.5 and back to 1 near 1.
                        val x = (phase / (2.0 * Math.PI)) % 1.0
                        (abs(2.0 * x - 1.0) * 2.0 - 1.0)
                    }
                    "sawtooth" -> {
                        val x = (phase / (2.0 * Math.PI)) % 1.0
                        (2.0 * x - 1.0)
                    }
                    else -> sin(phase)
                }
                // Because amp is at most 0.9 and env at most 1, the product fits in a Short
                // without wrapping.
                samples.add((wave * amp * env * Short.MAX_VALUE).toInt().toShort())
            }
        }
        return samples.toShortArray()
    }

    /**
     * Any exception while rendering or building the track is swallowed by runCatching, and nothing
     * plays.
     */
    fun playSynth(steps: List<Step>, loop: Boolean, usage: Int) {
        stopAll()
        runCatching {
            val samples = renderSteps(steps)
            val bytes = ByteArray(samples.size * 2)
            // Writes each sample low byte first, the little-endian order that 16-bit PCM uses.
            samples.forEachIndexed { i, s ->
                bytes[i * 2] = (s.toInt() and 0xff).toByte()
                bytes[i * 2 + 1] = ((s.toInt() ushr 8) and 0xff).toByte()
            }
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(bytes.size)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            track.write(bytes, 0, bytes.size)
            // Loop points count frames, which equal samples for mono; a count of −1 loops without
            // end.
            if (loop) track.setLoopPoints(0, samples.size, -1)
            audioTrack = track
            track.play()
        }
    }

    fun playSendClick(context: Context) {
        // A single 0.07 s sine sweep from 1250 Hz down to 640 Hz.
        playSynth(listOf(Step(1250.0, 640.0, 0.07, "sine", 0.12)), loop = false, usage = AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
    }

    fun playMsgTone(context: Context) {
        // Does nothing, and leaves any current sound playing, when LocalStore reports
        // notifications off.
        if (!LocalStore.notifEnabled(context)) return
        stopAll()
        playRaw(context, R.raw.msg_pato_donald, loop = false, fallbackId = "ding-dong")
    }

    fun stopMsgTone() = stopAll()

    /**
     * For "file", a resource Tones cannot resolve plays the ding-dong synth instead. For "custom",
     * a missing or blank tone plays nothing, while a tone that fails to play gets ding-dong. Any
     * other kind synthesizes sel.id, or ding-dong when the id is null.
     */
    fun playSelection(context: Context, sel: LocalStore.ToneSel) {
        stopAll()
        when (sel.kind) {
            "file" -> Tones.msgFileRes(sel.file)?.let { playRaw(context, it, loop = false, fallbackId = "ding-dong") }
                ?: playSynth(toneSteps("ding-dong"), loop = false, usage = AudioAttributes.USAGE_NOTIFICATION)
            "custom" -> LocalStore.getCustomTone(context, "msg")?.takeIf { it.isNotBlank() }?.let {
                if (!playDataUrl(context, it)) playSynth(toneSteps("ding-dong"), loop = false, usage = AudioAttributes.USAGE_NOTIFICATION)
            }
            else -> playSynth(toneSteps(sel.id ?: "ding-dong"), loop = false, usage = AudioAttributes.USAGE_NOTIFICATION)
        }
    }

    /**
     * Falls back to the synthesized fallbackId in three cases: create returns null, the player
     * reports an error, or an exception is thrown.
     */
    private fun playRaw(context: Context, resId: Int, loop: Boolean, fallbackId: String) {
        runCatching {
            val player = MediaPlayer.create(context, resId) ?: run {
                // The return leaves playRaw itself, because runCatching and run are inline.
                playSynth(toneSteps(fallbackId), loop, AudioAttributes.USAGE_NOTIFICATION); return
            }
            player.isLooping = loop
            player.setOnErrorListener { _, _, _ ->
                stopAll()
                playSynth(toneSteps(fallbackId), loop, AudioAttributes.USAGE_NOTIFICATION)
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                true
            }
            // Stored before start so that stopAll can release it.
            mediaPlayer = player
            player.start()
        }.onFailure { playSynth(toneSteps(fallbackId), loop, AudioAttributes.USAGE_NOTIFICATION) }
    }

    /**
     * Returns true only once playback has started. It returns false when there is no comma, when
     * the payload is blank, or when decoding, writing or prepare fails.
     */
    private fun playDataUrl(context: Context, dataUrl: String): Boolean {
        return runCatching {
            val base64 = dataUrl.substringAfter(",", "")
            if (base64.isBlank()) return false
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // Each call overwrites the same file name, and stopAll deletes it.
            val file = File(context.cacheDir, "custom-tone-msg.tmp")
            file.writeBytes(bytes)
            tempFile = file
            val player = MediaPlayer()
            // Stored before setDataSource and prepare so that stopAll releases it if either throws.
            mediaPlayer = player
            player.setDataSource(file.absolutePath)
            player.isLooping = false
            player.prepare()
            player.start()
            // Cut the custom tone off after a short while unless something else took over
            Handler(Looper.getMainLooper()).postDelayed({ if (mediaPlayer === player) stopAll() }, 2_600)
            true
        }.getOrDefault(false)
    }

    /**
     * Each call is wrapped on its own so that one throwing, such as stop on a player in the wrong
     * state, does not skip the remaining releases; the fields are cleared in every case.
     */
    fun stopAll() {
        runCatching { notifRingtone?.stop() }; notifRingtone = null
        runCatching { audioTrack?.stop() }; runCatching { audioTrack?.release() }; audioTrack = null
        runCatching { mediaPlayer?.stop() }; runCatching { mediaPlayer?.release() }; mediaPlayer = null
        runCatching { tempFile?.delete() }; tempFile = null
    }
}
