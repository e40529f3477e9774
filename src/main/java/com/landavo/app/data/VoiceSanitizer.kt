/*
 * Checks that voice-note bytes start with the container signature their MIME type claims, and
 * picks a file extension. sanitize tests for an 'ftyp' box on MP4-family types, 'OggS' on Ogg, and
 * EBML on all other types. For EBML it falls back to rescueFromMagic, which returns a trimmed copy
 * rather than the original array.
 */
package com.landavo.app.data

/**
 * Tiny defensive sanitiser for voice notes. The file itself is the mic recording;
 * we only make sure the bytes actually match the declared format (so an empty or
 * mislabelled clip is rejected). For WebM, leading junk before the EBML header is
 * cut off. Returns null for bytes we don't recognise as the declared audio.
 */
object VoiceSanitizer {

    /** EBML magic used by webm/mka containers. */
    private val EBML_MAGIC = byteArrayOf(0x1A.toByte(), 0x45, 0xDF.toByte(), 0xA3.toByte())

    private const val RESCUE_LIMIT = 128 * 1024

    fun sanitize(bytes: ByteArray, mime: String): ByteArray? {
        if (bytes.isEmpty()) return null
        // Parameters and case are dropped, so "Audio/WebM; codecs=opus" becomes "audio/webm".
        val m = mime.substringBefore(';').trim().lowercase()
        val ok = when {
            "mp4" in m || "aac" in m || "m4a" in m || "3gpp" in m ->
                bytes.size > 8 && bytes[4] == 'f'.code.toByte() &&
                    bytes[5] == 't'.code.toByte() &&
                    bytes[6] == 'y'.code.toByte() &&
                    bytes[7] == 'p'.code.toByte() // ISO BMFF 'ftyp' box
            "ogg" in m -> bytes.size >= 4 &&
                bytes[0] == 'O'.code.toByte() && bytes[1] == 'g'.code.toByte() &&
                bytes[2] == 'g'.code.toByte() && bytes[3] == 'S'.code.toByte()
            else -> if (bytes.startsWithMagic(0)) true else return rescueFromMagic(bytes)
        }
        return if (ok) bytes else null
    }

    private fun ByteArray.startsWithMagic(offset: Int): Boolean {
        if (offset + EBML_MAGIC.size > size) return false
        for (i in EBML_MAGIC.indices) if (this[offset + i] != EBML_MAGIC[i]) return false
        return true
    }

    /** Looks for the EBML header within the first [RESCUE_LIMIT] bytes and drops everything before it. */
    private fun rescueFromMagic(bytes: ByteArray): ByteArray? {
        // The scan starts at 1 because offset 0 was already tested. For a 10-byte array, offsets
        // 1..6 are tried, and the last header would end exactly at byte 10. Arrays shorter than 4
        // bytes make the range empty and return null.
        val limit = minOf(bytes.size - EBML_MAGIC.size, RESCUE_LIMIT)
        for (i in 1..limit) if (bytes.startsWithMagic(i)) return bytes.copyOfRange(i, bytes.size)
        return null
    }

    /** Bytes already match their mime; pick the matching file extension. */
    fun extensionFor(mime: String): String = when {
        // The checks use contains on the raw MIME string, so parameters or a different case still
        // match.
        mime.contains("mp4", ignoreCase = true) ||
            mime.contains("aac", ignoreCase = true) ||
            mime.contains("m4a", ignoreCase = true) -> "m4a"
        mime.contains("3gpp", ignoreCase = true) -> "3gp"
        mime.contains("ogg", ignoreCase = true) -> "ogg"
        else -> "webm"
    }
}
