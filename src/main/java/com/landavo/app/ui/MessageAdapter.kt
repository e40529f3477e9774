/*
 * Renders chat messages as themed bubbles in a RecyclerView, with a different body for each
 * message kind. onBindViewHolder first hides every optional view and clears click listeners,
 * because rows are recycled. It then hands off to bindVoice, bindFile, or the location, contact
 * and text branches, and builds the time and tick line from pending, delivered and read state.
 * Photos go through a static in-memory LruCache, then a disk cache kept by MediaCache, then a
 * background download; the ImageView tag holds the URL so a recycled row never shows another
 * message's image. Voice progress is read from the shared VoicePlayer state, and user actions
 * leave through the constructor callbacks.
 */
package com.landavo.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.recyclerview.widget.RecyclerView

import com.landavo.app.R
import com.landavo.app.data.AppTheme
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatMessage
import com.landavo.app.data.ChatRepository

import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * meId decides which messages are drawn as mine; otherMemberIds only matters in groups, where it
 * decides when a message counts as read by everyone.
 */
class MessageAdapter(
    private var items: List<ChatMessage>,
    private val meId: String,
    private val isGroup: Boolean,
    private var otherMemberIds: List<String> = emptyList(),
    private var senderNames: Map<String, String> = emptyMap(),
    private val onPlayVoice: (ChatMessage) -> Unit,
    private val onDeleteMessage: (ChatMessage) -> Unit,
    private val onSeekVoice: (ChatMessage, Float) -> Unit,
    private val onTogglePrivate: (ChatMessage) -> Unit
) : RecyclerView.Adapter<MessageAdapter.VH>() {

    /**
     * The index is (name length + code of the first char) mod 6, so a sender keeps the same color
     * on every bind; "Ana" gives 3 + 65 = 68, 68 % 6 = 2, so avatar_2.
     */
    private val avatarColors = intArrayOf(
        R.color.avatar_0, R.color.avatar_1, R.color.avatar_2,
        R.color.avatar_3, R.color.avatar_4, R.color.avatar_5
    )

    /**
     * Every id must exist in item_message, since a null findViewById result assigned to these
     * non-null properties throws when the holder is created.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val row: LinearLayout = v.findViewById(R.id.msgRow)
        val avatar: TextView = v.findViewById(R.id.tvMsgAvatar)
        val bubble: LinearLayout = v.findViewById(R.id.bubble)
        val senderName: TextView = v.findViewById(R.id.tvSenderName)
        val body: TextView = v.findViewById(R.id.tvBody)
        val photo: ImageView = v.findViewById(R.id.ivPhoto)
        val radioTag: TextView = v.findViewById(R.id.tvRadioTag)
        val voiceRow: LinearLayout = v.findViewById(R.id.voiceRow)
        val btnPlay: Button = v.findViewById(R.id.btnPlay)
        val sbVoice: SeekBar = v.findViewById(R.id.sbVoice)
        val tvVoiceTime: TextView = v.findViewById(R.id.tvVoiceTime)
        val btnSpeaker: Button = v.findViewById(R.id.btnSpeaker)
        val btnVideoPlay: Button = v.findViewById(R.id.btnVideoPlay)
        val videoView: VideoView = v.findViewById(R.id.vvVideo)
        val docLink: TextView = v.findViewById(R.id.tvDocLink)
        val caption: TextView = v.findViewById(R.id.tvCaption)
        val meta: TextView = v.findViewById(R.id.tvMeta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

    override fun getItemCount() = items.size

    /**
     * notifyDataSetChanged rebinds every visible row, so ticks and voice progress also refresh
     * through this call.
     */
    fun update(newItems: List<ChatMessage>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Nothing is notified here, so visible rows keep the old names and read ticks until they are
     * bound again, for example after update.
     */
    fun updateMembers(otherIds: List<String>, names: Map<String, String>) {
        otherMemberIds = otherIds
        senderNames = names
    }

    /**
     * Only the other person's bubble gets a border, in the theme divider color; own bubbles pass
     * null instead. The screen density is passed along to BubbleDrawable.
     */
    private fun bubbleDrawable(ctx: Context, mine: Boolean, theme: AppTheme.ThemeDef): Drawable {
        val d = ctx.resources.displayMetrics.density
        return BubbleDrawable(
            mine,
            if (mine) theme.bubbleMine else theme.bubbleTheirs,
            if (mine) null else theme.divider,
            d
        )
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val m = items[position]
        val ctx = h.itemView.context
        val mine = m.sender_id == meId
        // The theme is read on every bind, so a theme change reaches rows as they are rebound.
        val theme = AppTheme.current(ctx)
        h.row.gravity = if (mine) Gravity.END else Gravity.START
        h.bubble.background = bubbleDrawable(ctx, mine, theme)

        // Setting the body color on every bind undoes the muted color a recycled "deleted" row may
        // have left behind.
        h.body.setTextColor(theme.text)
        h.caption.setTextColor(theme.text)
        h.tvVoiceTime.setTextColor(theme.muted)
        h.senderName.setTextColor(if (theme.dark) theme.accent else theme.headerDark)
        val linkColor = if (theme.dark) theme.accent
            else androidx.core.content.ContextCompat.getColor(ctx, R.color.eco_primary_dark)
        h.docLink.setTextColor(linkColor)
        h.btnVideoPlay.setTextColor(linkColor)

        // Avatar en grupos para mensajes ajenos
        if (!mine && isGroup) {
            h.avatar.visibility = View.VISIBLE
            val name = senderNames[m.sender_id] ?: m.sender_id.take(8)
            // Surrounding spaces and leading '@' are removed before taking the first letter, so
            // "@luis" shows "L"; an empty name shows "?".
            val initial = name.trim().trimStart('@').firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            h.avatar.text = initial
            val colorRes = avatarColors[(name.length + (name.firstOrNull()?.code ?: 0)) % avatarColors.size]
            h.avatar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(ctx, colorRes))
        } else {
            h.avatar.visibility = View.GONE
        }

        if (isGroup && !mine) {
            h.senderName.visibility = View.VISIBLE
            h.senderName.text = senderNames[m.sender_id] ?: m.sender_id.take(8)
        } else {
            h.senderName.visibility = View.GONE
        }

        // This reset must run before the kind dispatch, or a recycled photo, voice or location row
        // would keep its old views and click targets on a text message. Clearing the photo's tag
        // keeps a download still running for the old photo from painting over this message.
        h.body.setOnClickListener(null)
        h.photo.setOnClickListener(null)
        h.photo.tag = null
        h.body.visibility = View.GONE
        h.photo.visibility = View.GONE
        h.radioTag.visibility = View.GONE
        h.btnSpeaker.visibility = View.GONE
        h.voiceRow.visibility = View.GONE
        h.btnVideoPlay.visibility = View.GONE
        h.videoView.visibility = View.GONE
        h.docLink.visibility = View.GONE
        h.caption.visibility = View.GONE

        // Any kind not listed here, including null, falls through to plain body text.
        when (m.kind) {
            "voice" -> bindVoice(h, m)
            "loc", "live" -> {
                h.body.visibility = View.VISIBLE
                h.body.text = locationText(m)
                h.body.setOnClickListener { openLocation(ctx, m) }
            }
            "contact" -> {
                h.body.visibility = View.VISIBLE
                h.body.text = contactText(m)
            }
            "file" -> bindFile(h, m, ctx)
            "deleted" -> {
                h.body.visibility = View.VISIBLE
                h.body.text = ctx.getString(R.string.chat_msg_deleted)
                h.body.setTextColor(theme.muted)
            }
            else -> {
                h.body.visibility = View.VISIBLE
                h.body.text = m.body ?: ""
            }
        }

        val time = ChatRepository.formatMessageTime(m.created_at)
        // Ticks are appended only to own messages that are not deleted; other messages show the
        // time alone.
        h.meta.text = if (mine && m.kind != "deleted") "$time ${ticksText(m)}" else time
        h.meta.setTextColor(
            if (mine && ticksRead(m)) androidx.core.content.ContextCompat.getColor(ctx, R.color.eco_tick_read)
            else theme.muted
        )

        // Long press only reaches onDeleteMessage for own, sent, non-deleted messages; returning
        // false otherwise leaves the event unconsumed.
        h.bubble.setOnLongClickListener {
            if (mine && m.kind != "deleted" && !m.pending) {
                onDeleteMessage(m); true
            } else false
        }
    }

    /**
     * The order matters: pending beats everything, then read; groups track no delivery, so they go
     * straight to a single tick, while direct chats use delivered_at.
     */
    private fun ticksText(m: ChatMessage): String = when {
        m.pending -> "🕓" // pendiente de subir
        ticksRead(m) -> "✓✓"                        // leído por todos
        isGroup -> "✓"                               // enviado al servidor
        m.delivered_at != null -> "✓✓"               // entregado al dispositivo del destinatario
        else -> "✓"                                  // enviado al servidor
    }

    /**
     * The isNotEmpty check is needed because all() on an empty list is true, which would mark
     * every group message read before members are known.
     */
    private fun ticksRead(m: ChatMessage): Boolean =
        if (isGroup) {
            otherMemberIds.isNotEmpty() && otherMemberIds.all { it in m.read_by }
        } else m.read_at != null

    private fun bindVoice(h: VH, m: ChatMessage) {
        h.voiceRow.visibility = View.VISIBLE
        if (m.isRadio()) {
            h.radioTag.visibility = View.VISIBLE
            h.btnSpeaker.visibility = View.VISIBLE
            // Private mode is looked up in VoicePlayer's shared set rather than on the message, so
            // toggling it takes effect on the next bind.
            val priv = VoicePlayer.privateMsgIds.contains(m.id)
            h.btnSpeaker.text = if (priv) "🔒" else "🔊"
            h.btnSpeaker.setOnClickListener { onTogglePrivate(m) }
        }
        val dur = m.voiceDurationSec()
        val isCur = VoicePlayer.currentMsgId == m.id && VoicePlayer.isPlaying
        h.btnPlay.text = if (isCur) "⏸" else "▶"
        // The message's own duration wins; if it is unknown, the player's duration is used only
        // while this message is the current one. A dur of 2.5 s gives 2500 ms.
        val dms = if (dur > 0) (dur * 1000).toLong() else if (VoicePlayer.currentMsgId == m.id && VoicePlayer.durationMs > 0L) VoicePlayer.durationMs else 0L
        val pms = if (VoicePlayer.currentMsgId == m.id) VoicePlayer.currentPositionMs() else 0L
        if (dms > 0) {
            // Progress is per-mille of the duration: 1250 ms into 2500 ms gives 1000 * 1250 / 2500
            // = 500, clamped to 0..1000.
            h.sbVoice.progress = (1000L * pms / dms).toInt().coerceIn(0, 1000)
            h.tvVoiceTime.text = "${ChatRepository.formatDuration(pms / 1000.0)} / ${ChatRepository.formatDuration(dms / 1000.0)}"
        } else {
            h.sbVoice.progress = 0
            // With no known duration, the time shows only the position, or "0:00" when nothing has
            // played.
            h.tvVoiceTime.text = if (pms > 0) ChatRepository.formatDuration(pms / 1000.0) else "0:00"
        }
        h.btnPlay.setOnClickListener { onPlayVoice(m) }
        // A new listener is set on every bind, so a recycled seek bar never seeks the previous
        // message.
        h.sbVoice.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                // Only drags by the user are forwarded, as a 0..1 fraction, so the programmatic
                // progress set above never triggers a seek.
                if (fromUser) onSeekVoice(m, p / 1000f)
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    private fun bindFile(h: VH, m: ChatMessage, ctx: Context) {
        val fm = m.fileMeta()
        // The file URL is carried in audio_url and passed through safeUrl; an empty result is
        // treated as no file.
        val url = AppwriteClient.safeUrl(m.audio_url)
        // When fileMeta is null or its type is unknown, the message falls into the document
        // branch.
        when (fm?.type) {
            "photo" -> {
                if (url.isNotEmpty()) {
                    h.photo.visibility = View.VISIBLE
                    h.photo.setOnClickListener {
                        AvatarLoader.openViewer(ctx, url, senderNames[m.sender_id] ?: "")
                    }
                    loadPhoto(h, m, url)
                } else {
                    // Archivo sin URL: avisar en vez de quedar mudo.
                    h.body.visibility = View.VISIBLE
                    h.body.text = ctx.getString(R.string.chat_file_unavailable)
                }
            }
            "video" -> {
                if (url.isNotEmpty()) {
                    h.btnVideoPlay.visibility = View.VISIBLE
                    // The video view is only created and loaded on tap, so scrolling past video
                    // messages starts no playback or download.
                    h.btnVideoPlay.setOnClickListener {
                        h.btnVideoPlay.visibility = View.GONE
                        h.videoView.visibility = View.VISIBLE
                        loadVideo(h.videoView, url, ctx)
                    }
                } else {
                    h.body.visibility = View.VISIBLE
                    h.body.text = ctx.getString(R.string.chat_file_unavailable)
                }
            }
            else -> {
                // Documento/pdf/etc: enlace tocable. Sin URL no se puede abrir.
                h.docLink.visibility = View.VISIBLE
                val name = fm?.name ?: ctx.getString(R.string.chat_doc)
                val size = ChatRepository.formatSize(fm?.size)
                // The size suffix is added only when formatSize returns text, for example "📄
                // report.pdf — 1.2 MB".
                h.docLink.text = "📄 $name${if (size.isNotEmpty()) " — $size" else ""}"
                h.docLink.setOnClickListener {
                    // Without a URL the link is still shown, but a tap does nothing.
                    if (url.isEmpty()) return@setOnClickListener
                    try {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        Toast.makeText(ctx, R.string.chat_open_link_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        fm?.caption?.takeIf { it.isNotBlank() }?.let {
            h.caption.visibility = View.VISIBLE
            h.caption.text = it
        }
    }

    /**
     * Background shown behind an empty ImageView until a bitmap arrives or the load fails.
     */
    private val PHOTO_PLACEHOLDER_COLOR = 0xFFE3E3E3.toInt()

    /**
     * Carga una foto con cache (50 MB en disco, 20 bitmaps en memoria), decodificación muestreada
     * y descarga fuera del hilo principal. No pinta si la celda se recicla mientras descarga.
     */
    private fun loadPhoto(h: VH, m: ChatMessage, url: String) {
        val iv = h.photo
        // Two cache keys are in play: the resized render URL and the original URL, which
        // loadPhotoBitmap may store when the resized one fails.
        val target = AppwriteClient.imageRenderUrl(url, PHOTO_WIDTH)
        // The tag marks which photo this row currently owns; both paintPhoto and the posted
        // callback compare against it.
        iv.tag = url
        iv.setImageBitmap(null)
        iv.setBackgroundColor(PHOTO_PLACEHOLDER_COLOR)

        // A hit in memory paints at once and skips the thread; the resized key is tried before the
        // original.
        photoCache.get(target)?.let { paintPhoto(h, url, it); return }
        photoCache.get(url)?.let { paintPhoto(h, url, it); return }

        // The cache directory is read here, on the main thread, so the worker only gets a File.
        val cacheDir = iv.context.cacheDir
        // Each photo missing from memory starts its own thread and posts the result back to the
        // view.
        Thread {
            val bmp = loadPhotoBitmap(cacheDir, url, target)
            iv.post {
                // Si en este hueco la celda se reutilizó para otro mensaje, no pintar aquí.
                if (iv.tag != url) return@post
                if (bmp != null) {
                    paintPhoto(h, url, bmp)
                } else {
                    // No se ha podido bajar ni leer la foto. En vez de dejarla vacía, se muestra
                    // un aviso que se puede tocar para volver a intentarlo.
                    showPhotoError(h, m, url)
                }
            }
        }.start()
    }

    private fun paintPhoto(h: VH, url: String, bmp: Bitmap) {
        // A bitmap from memory or from the thread only paints if the row still shows the same URL.
        if (h.photo.tag != url) return
        h.photo.setBackgroundColor(Color.TRANSPARENT)
        h.photo.setImageBitmap(bmp)
    }

    /** Sustituye la foto por el texto de "no se pudo cargar" y deja tocarlo para reintentar. */
    private fun showPhotoError(h: VH, m: ChatMessage, url: String) {
        val ctx = h.itemView.context
        h.photo.visibility = View.GONE
        h.body.visibility = View.VISIBLE
        h.body.text = ctx.getString(R.string.chat_photo_failed)
        // A retry goes through loadPhoto again, which sets the tag and placeholder anew; the next
        // bind removes this listener.
        h.body.setOnClickListener {
            h.body.visibility = View.GONE
            h.photo.visibility = View.VISIBLE
            loadPhoto(h, m, url)
        }
    }

    /**
     * (Fuera del hilo principal) decodifica la foto cacheada en disco o la descarga y la
     * guarda antes de decodificar.
     */
    private fun loadPhotoBitmap(cacheDir: File, origUrl: String, target: String): Bitmap? {
        // Inline data URLs are decoded directly and are never put in the memory or disk cache.
        if (origUrl.startsWith("data:", ignoreCase = true)) {
            val bytes = ImageUtils.dataUrlBytes(origUrl) ?: return null
            return ImageUtils.decodeOriented(bytes, BUBBLE_MAX_DIM)
        }
        photoFromDisk(cacheDir, target)?.let { photoCache.put(target, it); return it }
        // The original URL is only fetched when it differs from the resized target and the target
        // could not be loaded.
        if (target != origUrl) photoFromDisk(cacheDir, origUrl)?.let { photoCache.put(origUrl, it); return it }
        return null
    }

    /**
     * A cached file that fails to decode is deleted and downloaded again. A download that fails to
     * decode is deleted too, so a corrupt file is never kept.
     */
    private fun photoFromDisk(cacheDir: File, url: String): Bitmap? {
        val f = MediaCache.photoFile(cacheDir, url)
        if (MediaCache.isCached(f)) {
            ImageUtils.decodeFileOriented(f, BUBBLE_MAX_DIM)?.let { return it }
            f.delete()
        }
        if (MediaCache.download(url, f)) {
            // After each new download the photo directory is trimmed to PHOTO_CACHE_MAX,
            // 52,428,800 bytes.
            MediaCache.trim(f.parentFile!!, PHOTO_CACHE_MAX)
            ImageUtils.decodeFileOriented(f, BUBBLE_MAX_DIM)?.let { return it }
            f.delete()
        }
        return null
    }

    private fun loadVideo(vv: VideoView, url: String, ctx: Context) {
        try {
            if (url.startsWith("data:", ignoreCase = true)) {
                // The Base64 payload after the first comma is written to a temp file named with
                // the URL's hash (so repeated taps reuse it), because VideoView plays from a path
                // or URI.
                val b64 = url.substringAfter(",", "")
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                val f = File(ctx.cacheDir, "video-${MediaCache.hashOf(url)}.tmp")
                f.writeBytes(bytes)
                vv.setVideoPath(f.absolutePath)
            } else {
                vv.setVideoURI(Uri.parse(url))
            }
            val mc = android.widget.MediaController(ctx)
            mc.setAnchorView(vv)
            vv.setMediaController(mc)
            // Playback starts as soon as the media is prepared, so one tap both loads and plays.
            vv.setOnPreparedListener { it.start() }
            // Returning true marks the error as handled, so only the toast appears.
            vv.setOnErrorListener { _, _, _ ->
                Toast.makeText(ctx, R.string.chat_video_error, Toast.LENGTH_SHORT).show()
                true
            }
            vv.requestFocus()
        } catch (e: Exception) {
            Toast.makeText(ctx, R.string.chat_video_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun locationText(m: ChatMessage): String {
        // The body is expected to be a JSON object with lat and lng. If it does not parse or lat
        // is missing, the raw body is shown; a missing lng becomes empty text.
        val o = runCatching { Json.parseToJsonElement(m.body ?: "").jsonObject }.getOrNull()
            ?: return m.body ?: ""
        val lat = o["lat"]?.jsonPrimitive?.content ?: return m.body ?: ""
        val lng = o["lng"]?.jsonPrimitive?.content ?: ""
        val pre = if (m.kind == "live") "📍 Ubicación en vivo" else "📍 Ubicación"
        return "$pre\n$lat, $lng — toca para ver el mapa"
    }

    private fun openLocation(ctx: Context, m: ChatMessage) {
        val o = runCatching { Json.parseToJsonElement(m.body ?: "").jsonObject }.getOrNull() ?: return
        val lat = o["lat"]?.jsonPrimitive?.content ?: return
        val lng = o["lng"]?.jsonPrimitive?.content ?: return
        // Both coordinates are required here, unlike locationText. They go into an OpenStreetMap
        // link with a marker and zoom 16.
        val url = "https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=16/$lat/$lng"
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(ctx, R.string.chat_open_link_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun contactText(m: ChatMessage): String {
        val o = runCatching { Json.parseToJsonElement(m.body ?: "").jsonObject }.getOrNull()
        val name = o?.get("name")?.jsonPrimitive?.content ?: ""
        val username = o?.get("username")?.jsonPrimitive?.content ?: ""
        // The formatted card is shown only when username is present, as "👤 Ana (@ana)"; otherwise
        // the raw body is shown.
        return if (username.isNotEmpty()) "👤 $name (@$username)" else m.body ?: ""
    }

    companion object {
        /** Ancho de la miniatura pedida al servidor. */
        private const val PHOTO_WIDTH = 720
        /**
         * Largest side, in pixels, that photos are decoded to before being shown in a bubble.
         */
        private const val BUBBLE_MAX_DIM = 1080
        private const val PHOTO_CACHE_MAX = 50L * 1024 * 1024

        /** Hasta 20 miniaturas reutilizadas al volver con scroll, sin tocar la red. */
        private val photoCache = LruCache<String, Bitmap>(20)
    }
}
