package com.landavo.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.landavo.app.R
import com.landavo.app.data.AppTheme
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatItem
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.Presence

class ChatAdapter(
    private var items: List<ChatItem>,
    private val onClick: (ChatItem) -> Unit,
    private val onLongClick: (ChatItem) -> Unit
) : RecyclerView.Adapter<ChatAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatarBox: View = v.findViewById(R.id.flAvatar)
        val avatar: TextView = v.findViewById(R.id.tvAvatar)
        val avatarPhoto: ImageView = v.findViewById(R.id.ivAvatarPhoto)
        val onlineDot: View = v.findViewById(R.id.vOnlineDot)
        val name: TextView = v.findViewById(R.id.tvName)
        val time: TextView = v.findViewById(R.id.tvTime)
        val ticks: TextView = v.findViewById(R.id.tvTicks)
        val preview: TextView = v.findViewById(R.id.tvPreview)
        val unreadBadge: TextView = v.findViewById(R.id.tvUnreadBadge)
    }

    private val avatarColors = intArrayOf(
        R.color.avatar_0, R.color.avatar_1, R.color.avatar_2,
        R.color.avatar_3, R.color.avatar_4, R.color.avatar_5
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = items[position]
        val ctx = h.itemView.context
        // cores do tema
        val theme = AppTheme.current(ctx)
        h.itemView.setBackgroundColor(theme.bg)
        h.name.setTextColor(theme.text)
        h.time.setTextColor(theme.muted)
        h.preview.setTextColor(theme.muted)

        h.name.text = item.title
        h.time.text = ChatRepository.formatListTime(item.lastMessageAt)

        // presenca: online em accent no lugar do preview; offline = texto comum
        val showOnline = !item.isGroup && !item.peerHidePresence && Presence.isOnline(item.peerLastSeenMs)
        h.onlineDot.visibility = if (showOnline) View.VISIBLE else View.GONE
        if (showOnline) {
            h.preview.setText(R.string.chat_online)
            h.preview.setTextColor(ContextCompat.getColor(ctx, R.color.eco_accent))
            h.ticks.visibility = View.GONE
        } else {
            h.preview.text = item.preview
            h.preview.setTextColor(theme.muted)
            if (item.ticks.isNotEmpty()) {
                h.ticks.visibility = View.VISIBLE
                h.ticks.text = item.ticks
                h.ticks.setTextColor(
                    if (item.ticksRead) ContextCompat.getColor(ctx, R.color.eco_tick_read) else theme.muted
                )
            } else h.ticks.visibility = View.GONE
        }

        // badge de nao lidas
        if (item.unreadCount > 0) {
            h.unreadBadge.visibility = View.VISIBLE
            h.unreadBadge.text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString()
            h.time.setTextColor(ContextCompat.getColor(ctx, R.color.eco_accent))
        } else {
            h.unreadBadge.visibility = View.GONE
            h.time.setTextColor(theme.muted)
        }

        val initial = item.title.trim().trimStart('@').firstOrNull()?.uppercaseChar() ?: '?'
        h.avatar.text = initial.toString()
        val colorRes = avatarColors[(initial.code + item.title.length) % avatarColors.size]
        val bg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(ContextCompat.getColor(ctx, colorRes))
        }
        h.avatar.background = bg

        // foto: usa a do proprio item ou a do cache local
        val peerId = if (item.isGroup) null else item.key.removePrefix("chat:")
        var url = AppwriteClient.safeUrl(item.photoUrl)
        if (url.isEmpty() && peerId != null) url = AppwriteClient.safeUrl(ChatRepository.cachedPhoto(peerId))
        // tag = chave do item: evita mostrar foto de outro chat apos scroll/refresh (recycling)
        h.itemView.tag = item.key
        if (url.isNotEmpty()) {
            h.avatarPhoto.visibility = View.VISIBLE
            AvatarLoader.loadInto(h.avatarPhoto, url)
        } else {
            h.avatarPhoto.visibility = View.GONE
            h.avatarPhoto.tag = null
            h.avatarPhoto.setImageBitmap(null) // limpa recycling (chat antigo nao herda foto velha)
            // pede a foto em background e exibe no proprio circulo
            if (peerId != null && !ChatRepository.hasCachedPhoto(peerId)) {
                val myTag = item.key
                ChatRepository.resolvePhotoAsync(peerId) { fu ->
                    if (!fu.isNullOrBlank()) h.avatarPhoto.post {
                        if (h.itemView.tag == myTag) {
                            h.avatarPhoto.visibility = View.VISIBLE
                            AvatarLoader.loadInto(h.avatarPhoto, fu)
                        }
                    }
                }
            }
        }

        h.itemView.setOnClickListener { onClick(item) }
        // toque no avatar: abre o visualizador com a foto atual; sem foto, age como o clique da linha
        h.avatarBox.setOnClickListener {
            val cur = AppwriteClient.safeUrl(item.photoUrl)
                .ifEmpty { AppwriteClient.safeUrl(peerId?.let { ChatRepository.cachedPhoto(it) }) }
            if (cur.isNotEmpty()) AvatarLoader.openViewer(ctx, cur, item.title) else onClick(item)
        }
        h.itemView.setOnLongClickListener { onLongClick(item); true }
    }

    fun update(newItems: List<ChatItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    fun refreshPresence() = notifyDataSetChanged()
}
