/*
 * Makes a recorded voice clip louder as a mono AAC clip in an MP4 container, or returns the input
 * unchanged. normalize wraps normalizeOrNull, which writes the bytes to a temp file, decodes the
 * first audio track to 16-bit PCM with MediaExtractor and MediaCodec, and averages the channels to
 * mono floats. It then measures RMS to decide whether to process the clip at all. Processing runs
 * applyPresence, then applyCompressor, then one uniform gain and a tanh soft limiter, before
 * encoding and muxing. isDecodable test-decodes the output before it is returned, and finally
 * blocks release codecs, muxer and temp files on every exit path.
 */
package com.landavo.app.data

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * On-device loudness normalizer for captured voice messages.
 *
 * Quiet clips are run through a presence filter and a compressor, boosted
 * to a fixed RMS target, soft-limited and re-encoded to AAC (audio/mp4).
 * The encoded result is only used if it can be decoded again. Any failure
 * or skipped clip returns the original bytes, so the voice message is
 * always still sent.
 */
object VoiceNormalizer {
    /**
     * Each dequeue call waits at most 10 ms. Together with the spin caps in the loops, this bounds
     * how long a stalled codec can block the caller.
     */
    private const val TIMEOUT_US = 10_000L
    /**
     * Cap on decoded PCM size. At 48 kHz stereo 16-bit (192,000 bytes/s) this is about 130 s of
     * audio; at 16 kHz mono it is about 781 s.
     */
    private const val MAX_PCM_BYTES = 25_000_000
    /**
     * With TARGET_RMS 0.117, any clip whose RMS is at or above 0.117 / 1.3 ≈ 0.09 is left
     * untouched.
     */
    private const val FAST_PATH_MAX_GAIN = 1.3f
    /**
     * The decoded sample rate must be one of these, or the original bytes are kept; the encoder is
     * configured with the same rate.
     */
    private val AAC_RATES = intArrayOf(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000)

    // Loudness target (RMS of the mono signal in [-1, 1])
    private const val TARGET_RMS = 0.117f
    /**
     * Upper bound on the uniform gain. A post-compression RMS below 0.117 / 25 ≈ 0.0047 ends up
     * quieter than the target.
     */
    private const val MAX_GAIN = 25.0f

    // Compressor constants
    private const val COMP_THRESHOLD_DB = -19.0
    /**
     * Width of the soft knee in dB, centred on the threshold, so the knee spans -22 dB to -16 dB
     * of envelope level.
     */
    private const val COMP_KNEE_DB = 6.0
    /**
     * Only the knee formula reads this value. Above the knee the code removes half of the dB
     * excess directly, and both branches meet at 1.5 dB of reduction at the knee's top edge.
     */
    private const val COMP_RATIO = 2.0

    // Soft limiter constants
    private const val LIM_START = 0.78
    /**
     * Limited magnitudes approach but never reach 0.78 + 0.09 = 0.87.
     */
    private const val LIM_SPAN = 0.09

    // Presence filter constants
    private const val PRESENCE_FC_HZ = 2800.0      // corner frequency of the high-pass part
    private const val PRESENCE_K = 0.35            // amount of high-pass signal added back

    /**
     * Bytes plus the mime type that describes them: "audio/mp4" after processing, or the caller's
     * mime on fallback.
     */
    data class Result(val bytes: ByteArray, val mime: String)

    /**
     * Decode captured audio, normalize, re-encode to AAC (audio/mp4).
     * Returns the original bytes and mime when the clip is skipped or
     * anything fails.
     */
    fun normalize(bytes: ByteArray, mime: String, cacheDir: File): Result {
        val fallback = Result(bytes, mime)
        return try {
            // A null from normalizeOrNull means the clip was skipped or rejected, and it is
            // treated the same as a failure.
            normalizeOrNull(bytes, cacheDir) ?: fallback
        } catch (t: Throwable) {
            // Catching Throwable rather than Exception means codec errors and Errors also fall
            // back to the original bytes.
            fallback
        }
    }

    @Suppress("DEPRECATION")
    private fun normalizeOrNull(bytes: ByteArray, cacheDir: File): Result? {
        // The timestamp names the input, output and check files, so files from one call share a
        // suffix.
        val stamp = System.currentTimeMillis()
        val inFile = File(cacheDir, "norm-in-$stamp.tmp")
        val outFile = File(cacheDir, "norm-out-$stamp.m4a")
        // These handles are nullable vars so the finally block can release whatever was created
        // before an early return or exception.
        var extractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var muxerStopped = false
        return try {
            // MediaExtractor is given a file path, so the bytes are written to disk first.
            inFile.writeBytes(bytes)

            // --- Decode to 16-bit PCM ---
            val ex = MediaExtractor().also { extractor = it }
            ex.setDataSource(inFile.absolutePath)
            var audioTrack = -1
            var trackFormat: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                // Only the first track whose mime starts with "audio/" is used; any others are
                // ignored.
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                    audioTrack = i; trackFormat = f; break
                }
            }
            if (trackFormat == null || audioTrack < 0) return null
            ex.selectTrack(audioTrack)
            // A track without a mime string ends normalization with null instead of throwing.
            val dec = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME) ?: return null)
                .also { decoder = it }
            dec.configure(trackFormat, null, null, 0)
            dec.start()

            // These come from the container and are placeholders; INFO_OUTPUT_FORMAT_CHANGED below
            // replaces them with the decoder's real output values.
            var sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = if (trackFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
            val pcm = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var sawInputEOS = false
            var sawOutputEOS = false
            var spins = 0
            // The spin cap ends the loop even if end-of-stream never arrives. The later checks
            // then run on whatever PCM was collected.
            while (!sawOutputEOS && spins < 200_000) {
                spins++
                if (!sawInputEOS) {
                    val inIndex = dec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        // On a null buffer, continue also skips this iteration's output dequeue.
                        val buf = dec.getInputBuffer(inIndex) ?: continue
                        val size = ex.readSampleData(buf, 0)
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged END_OF_STREAM is queued once and input stops.
                        if (size < 0) {
                            dec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEOS = true
                        } else {
                            dec.queueInputBuffer(inIndex, 0, size, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val outIndex = dec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = dec.outputFormat
                        sampleRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        // The PCM is read below as interleaved little-endian 16-bit shorts using
                        // this channel count.
                        channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    outIndex >= 0 -> {
                        if (info.size > 0) {
                            val ob = dec.getOutputBuffer(outIndex)
                            if (ob != null) {
                                // The position and limit restrict the copy to the valid region
                                // reported in info.
                                ob.position(info.offset)
                                ob.limit(info.offset + info.size)
                                val chunk = ByteArray(info.size)
                                ob.get(chunk)
                                pcm.write(chunk)
                                if (pcm.size() > MAX_PCM_BYTES) return null // too long; keep original
                            }
                        }
                        // Every dequeued output buffer is released, including empty ones, so the
                        // decoder can reuse it.
                        dec.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) sawOutputEOS = true
                    }
                }
            }
            if (sampleRate !in AAC_RATES || channels < 1) return null // safety: unsupported AAC rate → keep original

            val allBytes = pcm.toByteArray()
            // Frames equal bytes / (channels × 2). For example, 96,001 stereo bytes give 24,000
            // frames, and the trailing partial frame is dropped.
            val totalSamples = allBytes.size / (channels * 2)
            if (totalSamples <= 0) return null

            // --- Convert to mono float[-1,1] ---
            val interleaved = ByteBuffer.wrap(allBytes).order(ByteOrder.LITTLE_ENDIAN)
            val monoFs = FloatArray(totalSamples)
            for (i in 0 until totalSamples) {
                var sum = 0
                // Channels are summed as Int so several 16-bit values cannot overflow before
                // averaging.
                for (c in 0 until channels) sum += interleaved.getShort((i * channels + c) * 2)
                // Integer division truncates toward zero. For example, L=1000 and R=-3001 sum to
                // -2001, average to -1000, and map to about -0.0305.
                monoFs[i] = (sum / channels) / 32768f
            }

            // --- Conditional DSP: presence + compressor + gain + soft limiter ---
            var energy = 0.0
            for (f in monoFs) energy += f.toDouble() * f
            val rms = sqrt(energy / totalSamples).toFloat()

            // Only clips quieter than TARGET_RMS that need more than
            // FAST_PATH_MAX_GAIN of boost are processed; near-silent, loud or
            // nearly-on-target clips keep the original bytes.
            if (rms <= 0.0001f) return null
            if (rms >= TARGET_RMS) return null
            if (TARGET_RMS / rms <= FAST_PATH_MAX_GAIN) return null

            // The presence filter runs before compression, so the added high-frequency energy also
            // drives the compressor's envelope.
            val afterPresence = applyPresence(monoFs, sampleRate)
            val afterComp = applyCompressor(afterPresence, sampleRate)

            // Re-measure RMS after compression; then compute uniform gain (RMS-targeting)
            var rmsPostEnergy = 0.0
            for (f in afterComp) rmsPostEnergy += f.toDouble() * f
            val postRms = sqrt(rmsPostEnergy / totalSamples).toFloat()
            if (postRms <= 0.0001f) return null
            // For example, postRms 0.03 gives gain 3.9; postRms 0.002 would want 58.5 and is
            // capped at 25.
            val gain = minOf(TARGET_RMS / postRms, MAX_GAIN)

            // Soft limiter: only touches samples above LIM_START.
            val outPcm = ByteBuffer.allocate(totalSamples * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (k in 0 until totalSamples) {
                var v = (afterComp[k] * gain).toDouble()
                val mag = abs(v)
                // Samples at or below 0.78 pass through unchanged apart from rounding.
                if (mag > LIM_START) {
                    // Smoothly rescale overshoot above LIM_START using tanh; the
                    // magnitude never exceeds LIM_START + LIM_SPAN.
                    val sign = Math.signum(v)
                    // Worked case: mag 0.9 gives (0.9 - 0.78) / 0.09 ≈ 1.333, tanh ≈ 0.870, and
                    // output 0.78 + 0.09 × 0.870 ≈ 0.858.
                    v = sign * (LIM_START + LIM_SPAN * tanh((mag - LIM_START) / LIM_SPAN))
                }
                // Scaling by 32768 maps +1.0 to 32768, so the clamp keeps the value within the
                // 16-bit range.
                val s = round(v * 32768.0).toInt().coerceIn(-32768, 32767)
                outPcm.putShort(s.toShort())
            }
            // The backing array holds mono little-endian 16-bit PCM, two bytes per sample.
            val samples = outPcm.array()

            // --- Encode normalized PCM to AAC in MP4 ---
            val outFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 48_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65_536)
            }
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).also { encoder = it }
            enc.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The muxer is created here but cannot be started until the encoder reports its output
            // format.
            val mux = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            // muxer is started inside the loop after addTrack on INFO_OUTPUT_FORMAT_CHANGED
            enc.start()

            val encInfo = MediaCodec.BufferInfo()
            var srcOff = 0
            var ptsUs = 0L
            var encInputEOS = false
            var encOutputEOS = false
            var muxTrack = -1
            var muxStarted = false
            var encSpins = 0
            while (!encOutputEOS && encSpins < 200_000) {
                encSpins++
                if (!encInputEOS) {
                    val inIndex = enc.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buf = enc.getInputBuffer(inIndex) ?: continue
                        val remaining = samples.size - srcOff
                        if (remaining <= 0) {
                            enc.queueInputBuffer(inIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            encInputEOS = true
                        } else {
                            // Chunks are limited by the input buffer's capacity, so long clips are
                            // fed over many iterations.
                            val n = minOf(remaining, buf.capacity())
                            buf.clear()
                            buf.put(samples, srcOff, n)
                            enc.queueInputBuffer(inIndex, 0, n, ptsUs, 0)
                            // n / 2 is the number of mono samples in the chunk. For example, 8,192
                            // bytes at 16,000 Hz advance the timestamp by 256,000 µs.
                            ptsUs += (n / 2) * 1_000_000L / sampleRate
                            srcOff += n
                        }
                    }
                }
                val outIndex = enc.dequeueOutputBuffer(encInfo, TIMEOUT_US)
                // The track is added from the encoder's actual output format, and start must
                // happen before any writeSampleData call.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !muxStarted) {
                    muxTrack = mux.addTrack(enc.outputFormat)
                    mux.start()
                    muxStarted = true
                } else if (outIndex >= 0) {
                    val ob = enc.getOutputBuffer(outIndex)
                    val isConfig = (encInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    // Codec-config buffers are not written as samples, because that data reaches
                    // the muxer through the format given to addTrack.
                    if (ob != null && encInfo.size > 0 && muxStarted && !isConfig) {
                        ob.position(encInfo.offset)
                        ob.limit(encInfo.offset + encInfo.size)
                        mux.writeSampleData(muxTrack, ob, encInfo)
                    }
                    enc.releaseOutputBuffer(outIndex, false)
                    if (encInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) encOutputEOS = true
                }
            }
            // Hitting the spin cap, or never receiving a format change, leaves the result
            // incomplete, so it is discarded.
            if (!muxStarted || !encOutputEOS) return null // muxer never started or encoder never finished
            mux.stop()
            // The flag stops the finally block from calling stop a second time.
            muxerStopped = true

            if (!outFile.exists() || outFile.length() <= 0L) return null
            val outBytes = outFile.readBytes()
            if (outBytes.isEmpty()) return null

            // Final safety gate: the produced bytes must decode.
            if (!isDecodable(outBytes, cacheDir, stamp)) return null

            Result(outBytes, "audio/mp4")
        } finally {
            // Each release is wrapped separately so one failure does not skip the rest. The temp
            // files are deleted on every path, including early returns.
            runCatching { if (!muxerStopped) muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            runCatching { extractor?.release() }
            runCatching { inFile.delete() }
            runCatching { outFile.delete() }
        }
    }

    private fun applyPresence(fs: FloatArray, sampleRate: Int): FloatArray {
        // This is the coefficient of a one-pole low-pass. At 16,000 Hz, alpha = 1 -
        // exp(-2π·2800/16000) ≈ 0.667.
        val alpha = 1.0 - exp(-2.0 * PI * PRESENCE_FC_HZ / sampleRate)
        val out = FloatArray(fs.size)
        var lp = 0.0
        // The high-pass part is the input minus its low-pass. The output is input + 0.35 ×
        // high-pass, so gain stays near 1 at low frequencies and approaches 1.35 at high
        // frequencies.
        for (i in fs.indices) { val x = fs[i].toDouble(); lp += alpha * (x - lp); val hp = x - lp; out[i] = (x + PRESENCE_K * hp).toFloat() }
        return out
    }

    private fun applyCompressor(fs: FloatArray, sampleRate: Int): FloatArray {
        // These are envelope time constants; attack applies while the level rises and release
        // while it falls.
        val attackSec = 0.005; val releaseSec = 0.150
        val attCoef = exp(-1.0 / (attackSec * sampleRate))
        val relCoef = exp(-1.0 / (releaseSec * sampleRate))
        val out = FloatArray(fs.size)
        var env = 0.0
        for (i in fs.indices) {
            val a = abs(fs[i].toDouble())
            // Both conditionals read the previous env, because the right-hand side is fully
            // evaluated before the assignment.
            env = env * (if (a > env) attCoef else relCoef) + a * (1.0 - (if (a > env) attCoef else relCoef))
            // This is the envelope level in dB above the threshold; the 1e-7 floor keeps log10
            // away from zero.
            val envDb = 20.0 * log10(max(env, 1e-7)) - COMP_THRESHOLD_DB
            val overDb = when {
                // Worked case: env 0.5 is -6.02 dBFS, so envDb is 12.98 and the gain is
                // 10^(-6.49/20) ≈ 0.474.
                envDb > COMP_KNEE_DB / 2.0 -> -envDb * 0.5
                // Envelopes below -22 dBFS (about 0.079 linear) pass through without reduction.
                envDb < -COMP_KNEE_DB / 2.0 -> 0.0
                else -> { val inKnee = envDb + COMP_KNEE_DB / 2.0; -( inKnee * inKnee) / (2.0 * COMP_KNEE_DB) * (1.0 - 1.0 / COMP_RATIO) }
            }
            out[i] = (fs[i].toDouble() * 10.0.pow(overDb / 20.0)).toFloat()
        }
        return out
    }

    /**
     * Smoke decode of [bytes]: requires an audio track with a positive
     * declared duration that yields decoded output within a fixed number
     * of attempts.
     */
    @Suppress("DEPRECATION")
    private fun isDecodable(bytes: ByteArray, cacheDir: File, stamp: Long): Boolean {
        // This uses its own file name, so the output file being tested is not overwritten.
        val testFile = File(cacheDir, "norm-check-$stamp.m4a")
        var ex: MediaExtractor? = null
        var dec: MediaCodec? = null
        return try {
            testFile.writeBytes(bytes)
            ex = MediaExtractor().also { it.setDataSource(testFile.absolutePath) }
            var format: MediaFormat? = null
            var track = -1
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                    format = f; track = i; break
                }
            }
            if (format == null || track < 0) return false
            // An audio track without a positive declared duration fails the check before any
            // decoding.
            if (!format.containsKey(MediaFormat.KEY_DURATION) || format.getLong(MediaFormat.KEY_DURATION) <= 0L) return false
            ex.selectTrack(track)
            dec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME) ?: return false)
            dec.configure(format, null, null, 0)
            dec.start()

            val info = MediaCodec.BufferInfo()
            var decodedBytes = 0L
            var sawInputEOS = false
            var spins = 0
            // This loop is capped at 5,000 iterations, far fewer than the main loops, since it
            // only needs the first output.
            while (spins < 5_000) {
                spins++
                if (!sawInputEOS) {
                    val inIndex = dec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buf = dec.getInputBuffer(inIndex)
                        if (buf != null) {
                            val size = ex.readSampleData(buf, 0)
                            if (size < 0) {
                                dec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInputEOS = true
                            } else {
                                dec.queueInputBuffer(inIndex, 0, size, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                }
                val outIndex = dec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex >= 0) {
                    if (info.size > 0) decodedBytes += info.size.toLong()
                    val sawOutputEOS = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    dec.releaseOutputBuffer(outIndex, false)
                    // The check stops at the first buffer that carries data or signals
                    // end-of-stream.
                    if (sawOutputEOS || decodedBytes > 0L) break
                }
            }
            // End-of-stream without any decoded bytes, or running out of spins, counts as not
            // decodable.
            decodedBytes > 0L
        } catch (t: Throwable) {
            // Any exception during the check rejects the encoded output, and normalize then keeps
            // the original.
            false
        } finally {
            runCatching { dec?.stop() }
            runCatching { dec?.release() }
            runCatching { ex?.release() }
            runCatching { testFile.delete() }
        }
    }
}
