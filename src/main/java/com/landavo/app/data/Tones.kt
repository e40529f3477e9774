/*
 * Holds the fixed tone catalogue as id/label pairs and file/resource/label triples, plus default
 * selections and lookups keyed by those strings. A LocalStore.ToneSel carries a kind and an id or
 * file. Kind "file" resolves through the file lists, "custom" gets a fixed label, and any other
 * kind is looked up by id across the synthesized and melody lists. Every lookup is a linear scan
 * returning the first match, so a duplicated key would only ever resolve to its first entry.
 */
package com.landavo.app.data

import com.landavo.app.R

/**
 * Catálogo de tonos disponibles para "Tonos de mensaje" y "Tono de llamada".
 * - [SYNTH]: tonos sintetizados con nombres graciosos en español.
 * - [MELODIES]: melodías musicales sintetizadas.
 * - [MSG_FILES] / [CALL_FILES]: sonidos reales incluidos en res/raw.
 * El usuario también puede elegir "Tono de mi teléfono" (kind "custom").
 */
object Tones {

    /** id -> etiqueta divertida. */
    val SYNTH: List<Pair<String, String>> = listOf(
        "telefono-antiguo" to "☎️ Teléfono antiguo de campana",
        "telefono-digital" to "📞 Teléfono digital",
        "pajaro-loco" to "🐦 Pájaro loco",
        "gallo" to "🐓 Gallo kikirikí",
        "pato" to "🦆 Pato",
        "rana" to "🐸 Rana",
        "ding-dong" to "🔔 Ding-dong de puerta",
        "corneta-payaso" to "🎺 Corneta de payaso",
        "risa" to "😂 Risa",
    )

    /**
     * Melodies share one id space with SYNTH because describe searches SYNTH + MELODIES as a
     * single list, SYNTH first, so an id repeated in both would always show the SYNTH label.
     */
    val MELODIES: List<Pair<String, String>> = listOf(
        "mel-alegre" to "🎵 Alegre",
        "mel-tranquila" to "🎵 Tranquila",
        "mel-tropical" to "🎵 Tropical",
    )

    /** Sonidos reales para NOTIFICACIONES (archivo, resourceId, etiqueta). */
    val MSG_FILES: List<Triple<String, Int, String>> = listOf(
        Triple("tonos/pato-donald-tienes-un-mensaje.mp3", R.raw.msg_pato_donald, "Pato Donald: ¡tienes un mensaje!"),
        Triple("tonos/correcaminos-bip-bip.mp3", R.raw.msg_correcaminos, "Correcaminos: bip bip"),
        Triple("tonos/bart-ay-caramba.mp3", R.raw.msg_bart, "Bart: ¡ay, caramba!"),
        Triple("tonos/disculpe-mi-sr-tiene-un-mesanje.mp3", R.raw.msg_disculpe, "Disculpe, mi señor: tiene un mensaje"),
        Triple("tonos/whatsapp-eh-gracioso.mp3", R.raw.msg_whatsapp, "WhatsApp gracioso"),
        Triple("tonos/minions-risa-2.mp3", R.raw.msg_minions, "Risa de los Minions"),
        Triple("tonos/grito-goofy.mp3", R.raw.msg_goofy, "El grito de Goofy"),
        Triple("tonos/homero-hola-alguien-me-escucha-2.mp3", R.raw.msg_homero, "Homero: ¿hay alguien ahí?"),
        Triple("tonos/un-idiota-notification.mp3", R.raw.msg_idiota, "Un idiota te escribió 😅"),
    )

    /** Ringtones REALES de llamada entrante (archivo, resourceId, etiqueta). */
    val CALL_FILES: List<Triple<String, Int, String>> = listOf(
        Triple("tonos-llamada/el-toxico-te-llama.mp3", R.raw.call_toxico, "El tóxico te llama"),
        Triple("tonos-llamada/esposa-llamando.mp3", R.raw.call_esposa, "¡Esposa llamando!"),
        Triple("tonos-llamada/novio-mentiroso-te-llama.mp3", R.raw.call_novio, "Novio mentiroso te llama"),
        Triple("tonos-llamada/tu-hijo-contesta.mp3", R.raw.call_hijo, "Tu hijo: ¡contesta!"),
        Triple("tonos-llamada/tu-telefono-esta-sufriendo-una-llamada.mp3", R.raw.call_sufriendo, "Tu teléfono está sufriendo una llamada 😂"),
        Triple("tonos-llamada/vistimo-te-llama.mp3", R.raw.call_vistimo, "El vístimo te llama"),
        Triple("tonos-llamada/contesta-papu.mp3", R.raw.call_papu, "¡Contesta, papu!"),
        Triple("tonos-llamada/pato-donald-contesta.mp3", R.raw.call_pato, "Pato Donald: ¡contesta!"),
        Triple("tonos-llamada/contesta-no-es-la-suegra.mp3", R.raw.call_suegra, "Contesta… no es la suegra 😅"),
    )

    /**
     * Both defaults name ids that exist in SYNTH, so their labels are found in the catalogue
     * instead of falling back to the raw id.
     */
    val DEFAULT_MSG = LocalStore.ToneSel("tone", "ding-dong")
    val DEFAULT_CALL = LocalStore.ToneSel("tone", "telefono-antiguo")

    /**
     * Maps a stored relative path to its raw resource id by scanning MSG_FILES only. An unknown
     * path returns null, for example "tonos-llamada/contesta-papu.mp3", because that path is
     * listed only in CALL_FILES. A null argument also returns null, since every listed path is
     * non-null.
     */
    fun msgFileRes(file: String?): Int? = MSG_FILES.firstOrNull { it.first == file }?.second

    /**
     * Same lookup restricted to CALL_FILES, so message paths return null here.
     */
    fun callFileRes(file: String?): Int? = CALL_FILES.firstOrNull { it.first == file }?.second

    /** Etiqueta legible del selector actual (para mostrarla en Ajustes). */
    fun describe(sel: LocalStore.ToneSel): String = when (sel.kind) {
        "custom" -> "🎵 Tono de mi teléfono"
        "file" -> (MSG_FILES + CALL_FILES).firstOrNull { it.first == sel.file }?.third ?: (sel.file ?: "Archivo")
        else -> (SYNTH + MELODIES).firstOrNull { it.first == sel.id }?.second ?: (sel.id ?: "Tono")
    }
}
