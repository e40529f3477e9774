/*
 * Plays one voice message at a time through a single shared MediaPlayer. The audio comes from an
 * inline base64 data: URL written to a temp file, from an already cached file, or from a streamed
 * https URL that is downloaded into the cache on a background thread. play() always runs stop() to
 * tear down the previous playback before building a new player, and calling play() again on the
 * same message while it is playing pauses it instead. The player's listeners update isPlaying and
 * call onStateChange so the UI can repaint. Private playback puts the audio manager into
 * communication mode on the earpiece, saving the prior mode, speakerphone and call volume once so
 * releaseEarpieceRoute() can restore them.
 */
package com.landavo.app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.File

/**
 * Simple voice message player. Supports `data:` URLs and https URLs
 * cached via [MediaCache]. Tracks progress for the UI.
 */
object VoicePlayer {

    /** Global cap on the on-disk voice cache. */
    private const val VOICE_CACHE_MAX = 50L * 1024 * 1024  // 50 MB

    /**
     * The single active player; null between stop() and the next play().
     */
    private var player: MediaPlayer? = null
    // Temp file written for data: URLs; deleted in stop().
    private var tempFile: File? = null
    // Bumped on every play() and stop().
    private var playSeq = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    // Remembered at play() time so switchCurrentRoute() can restart playback.
    private var currentUrl: String? = null
    private var currentCacheDir: File? = null
    private var currentBodySec: Double = 0.0

    // When true, route playback through the earpiece.
    private var currentPrivate: Boolean = false
    /**
     * Application context used for routing; set only when play() receives a context, so routing
     * calls do nothing until then.
     */
    private var routeCtx: Context? = null
    /**
     * True while saved audio state awaits restore; it stops a repeat apply (e.g. from resume())
     * from overwriting the saved values with already-changed ones.
     */
    private var earpieceApplied = false
    private var prevAudioMode = 0
    private var prevSpeakerphone = false
    /**
     * -1 means no saved volume, so release skips the volume restore.
     */
    private var prevCallVolume = -1

    /**
     * Saves state only on the first call, then forces communication mode with the speaker off;
     * audio manager failures are swallowed and playback continues on the current route.
     */
    private fun applyEarpieceRoute() {
        val c = routeCtx ?: return
        val am = c.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (!earpieceApplied) {
            prevAudioMode = am.mode; prevSpeakerphone = am.isSpeakerphoneOn
            // Remember the call-stream volume so it can be restored later.
            prevCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            earpieceApplied = true
        }
        try {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
            // Raise the call stream to its maximum.
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            // Only raises, never lowers: a current 3 with a max of 5 becomes 5.
            if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < maxVol) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Clears the flag before the context check, so a second call returns at once even if nothing
     * was restored.
     */
    private fun releaseEarpieceRoute() {
        if (!earpieceApplied) return
        earpieceApplied = false
        val c = routeCtx ?: return
        val am = c.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            am.isSpeakerphoneOn = prevSpeakerphone
            am.mode = prevAudioMode
            // Put the call-stream volume back where we found it.
            if (prevCallVolume >= 0) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, prevCallVolume, 0)
            }
        } catch (e: Throwable) {
        }
        prevCallVolume = -1
    }

    /**
     * Flip the current voice note between earpiece (private) and normal
     * speaker routing. A playing note is restarted at its current position.
     */
    fun switchCurrentRoute(privateRoute: Boolean) {
        // With no current message there is nothing to reroute, and asking for the route already in
        // use does nothing.
        val id = currentMsgId ?: return
        if (currentPrivate == privateRoute) return
        val url     = currentUrl
        val cacheDir = currentCacheDir
        // Only a note that is actually playing is restarted; a paused or still-preparing note just
        // records the new route, and leaving private mode restores the audio state right away.
        if (player != null && isPlaying && url != null && cacheDir != null) {
            // Read before play(), because play() calls stop(), which releases the player.
            val pos = currentPositionMs()
            play(
                msgId = id,
                url = url,
                bodyDurationSec = currentBodySec,
                sizeBytes = currentSizeBytes,
                cacheDir = cacheDir,
                context = routeCtx,
                privateRoute = privateRoute,
                forceRestart = true,
                startAtMs = pos,
            )
        } else {
            currentPrivate = privateRoute
            if (!privateRoute) releaseEarpieceRoute()
        }
    }

    /** Current playback position in milliseconds. 0 if there is no player. */
    fun currentPositionMs(): Long =
        runCatching { player?.currentPosition?.toLong() ?: 0L }.getOrDefault(0L)

    /**
     * Becomes true only once the prepared listener starts playback; it is false while preparing,
     * paused, after completion or after an error.
     */
    var isPlaying: Boolean = false
        private set

    /**
     * Taken from the message body, else the player's reported duration, else (for data: URLs) a
     * size estimate; 0 disables seekToFraction.
     */
    var durationMs: Long = 0
        private set

    /** Size in bytes of the most-recently-played voice; 0 if not playing. */
    var currentSizeBytes: Long = 0
        private set

    var currentMsgId: String? = null
        private set

    /** IDs of voice messages marked for private playback. */
    val privateMsgIds: MutableSet<String> = mutableSetOf()

    /** Register to track state transitions so the UI can repaint. */
    var onStateChange: (() -> Unit)? = null

    fun play(
        msgId: String,
        url: String,
        bodyDurationSec: Double,
        sizeBytes: Long,
        cacheDir: File,
        context: Context? = null,
        privateRoute: Boolean = false,
        forceRestart: Boolean = false,
        startAtMs: Long = 0L,
    ) {
        // Same message while playing toggles to pause; the same message while paused falls through
        // and restarts from startAtMs, which defaults to 0.
        if (currentMsgId == msgId && isPlaying && !forceRestart) {
            pause()
            return
        }
        // Must run before the fields below are assigned, because stop() clears them, releases the
        // old route and deletes the old temp file.
        stop()
        currentMsgId = msgId
        currentPrivate = privateRoute
        currentUrl = url
        currentBodySec = bodyDurationSec
        currentCacheDir = cacheDir
        // Stores the application context rather than the one passed in, because this object keeps
        // it across calls.
        if (context != null) routeCtx = context.applicationContext
        if (currentPrivate) applyEarpieceRoute()
        currentSizeBytes = sizeBytes
        // Prefer the duration carried in the message body.
        durationMs = if (bodyDurationSec > 0) (bodyDurationSec * 1000).toLong() else 0
        playSeq++
        try {
            val mp = MediaPlayer()
            player = mp
            // Tag the stream as voice communication for earpiece playback.
            if (currentPrivate) {
                try {
                    mp.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                } catch (e: Throwable) {
                }
            }
            // Fills durationMs only if it is still unknown, applies the restart offset from
            // switchCurrentRoute(), then starts.
            mp.setOnPreparedListener { p ->
                if (durationMs == 0L && p.duration > 0) durationMs = p.duration.toLong()
                if (startAtMs > 0L) {
                    try { p.seekTo(startAtMs.toInt()) } catch (e: Throwable) { }
                }
                p.start()
                isPlaying = true
                onStateChange?.invoke()
            }
            // Completion rewinds and keeps the player, so a later resume() replays from the start;
            // the earpiece route is released.
            mp.setOnCompletionListener { p -> isPlaying = false; try { p.seekTo(0) } catch (e: Throwable) { }; releaseEarpieceRoute(); onStateChange?.invoke() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener { _, _, _ -> isPlaying = false; releaseEarpieceRoute(); onStateChange?.invoke(); true }
            when {
                url.startsWith("data:", ignoreCase = true) -> {
                    // The base64 payload follows the first comma.
                    val b64 = url.substringAfter(",", missingDelimiterValue = "")
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    // Named per message, so replaying the same message overwrites the same file.
                    val f = File(cacheDir, "play-$msgId.tmp")
                    f.writeBytes(bytes)
                    // Remember the file so stop() can delete it.
                    tempFile = f
                    // Without a duration from the body, estimate it from the payload size.
                    if (durationMs == 0L) durationMs = estimateMs(bytes.size.toLong())
                    mp.setDataSource(f.absolutePath)
                    mp.prepareAsync()
                }
                url.startsWith("https:", ignoreCase = true) -> {
                    val cached = MediaCache.voiceFile(cacheDir, url)
                    if (MediaCache.isCached(cached)) {
                        mp.setDataSource(cached.absolutePath)
                        mp.prepareAsync()
                    } else {
                        // Stream while we back-fill the cache.
                        // A source that fails here gets the same full teardown as the outer catch.
                        try { mp.setDataSource(url); mp.prepareAsync() } catch (e: Throwable) { stop(); onStateChange?.invoke() }
                        // The download runs independently of this playback, and the cache
                        // directory is trimmed to VOICE_CACHE_MAX only after a successful
                        // download.
                        Thread {
                            if (MediaCache.download(url, cached)) {
                                MediaCache.trim(cached.parentFile!!, VOICE_CACHE_MAX)
                            }
                        }.start()
                    }
                }
                else -> {
                    // Unknown scheme: tear down immediately so we don't leak the
                    // MediaPlayer instance or leave a dangling in-call route.
                    currentMsgId = null
                    player = null
                    releaseEarpieceRoute()
                    currentPrivate = false
                    currentUrl = null
                    currentCacheDir = null
                    // onStateChange is not invoked here, and durationMs and currentSizeBytes keep
                    // the values set above.
                    try { mp.release() } catch (e: Throwable) { }
                }
            }
        } catch (e: Exception) {
            // Failures in decoding, writing the file or setting the source all end in a full
            // teardown, including releasing the new player.
            stop()
        }
    }

    /** Pause without teardown. */
    fun pause() {
        // Keeps the player and the earpiece route, so resume() continues from the same position.
        player?.let {
            if (it.isPlaying) {
                it.pause()
                isPlaying = false
                onStateChange?.invoke()
            }
        }
    }

    /** Resume after pause() was called. */
    fun resume() {
        player?.let {
            try {
                // Reapplies the earpiece route, because completion and error release it while
                // keeping the player.
                if (currentPrivate) applyEarpieceRoute()
                it.start(); isPlaying = true; onStateChange?.invoke()
            } catch (e: Exception) { }
        }
    }

    /** Seek to a fraction 0.0..1.0 of the duration. */
    fun seekToFraction(fraction: Float) {
        val mp = player ?: return
        if (durationMs <= 0) return
        try {
            // Clamps the fraction, then scales it: 0.25 of 8000 ms seeks to 2000 ms.
            val ms = (fraction.coerceIn(0f, 1f) * durationMs.toFloat()).toInt()
            mp.seekTo(ms)
            onStateChange?.invoke()
        } catch (e: Exception) { }
    }

    fun stop() {
        // Each step tolerates a missing player, so stop() can be called when nothing is playing.
        playSeq++
        try { player?.stop() } catch (e: Throwable) { }
        try { player?.release() } catch (e: Throwable) { }
        player = null
        // Always reset routing when stopping.
        releaseEarpieceRoute()
        currentPrivate = false
        currentUrl = null
        currentBodySec = 0.0
        currentCacheDir = null
        // Best-effort delete of the temp file.
        try { tempFile?.delete() } catch (e: Throwable) { }
        tempFile = null
        currentMsgId = null
        isPlaying = false
        durationMs = 0
        currentSizeBytes = 0
    }

    /** Duration estimate assuming a 32 kbit/s bitrate. */
    fun estimateMs(bytes: Long): Long = (bytes * 8000L / 32_000L)
}
