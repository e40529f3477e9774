/*
 * Renders Profile rows in a RecyclerView, styled with the current AppTheme. Each row shows a name,
 * the @username with an optional status, a colored initial avatar and an online dot. update
 * replaces the whole list, and refreshPresence rebinds every row so the dot is recomputed from
 * last_seen.
 */
package com.landavo.app.ui

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.landavo.app.R
import com.landavo.app.data.AppTheme
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.Presence
import com.landavo.app.data.Profile

class ContactAdapter(
    private var items: List<Profile>,
    private val onClick: (Profile) -> Unit,
    private val onLongClick: (Profile) -> Unit,
) : RecyclerView.Adapter<ContactAdapter.VH>() {

    /**
     * Indexed by modulus in onBindViewHolder, so adding or removing entries needs no other change.
     */
    private val avatarColors = intArrayOf(
        R.color.avatar_0, R.color.avatar_1, R.color.avatar_2,
        R.color.avatar_3, R.color.avatar_4, R.color.avatar_5
    )

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: TextView = v.findViewById(R.id.tvContactAvatar)
        val dot: View = v.findViewById(R.id.vContactDot)
        val name: TextView = v.findViewById(R.id.tvContactName)
        val user: TextView = v.findViewById(R.id.tvContactUser)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val contact = items[position]
        val ctx = h.itemView.context
        val t = AppTheme.current(ctx)
        // contatos herdam o tema escolhido
        h.itemView.setBackgroundColor(t.bg)
        h.name.setTextColor(t.text)
        h.user.setTextColor(t.muted)
        // A blank or missing display name falls back to "@username", which also feeds the avatar
        // letter and color.
        val shownName = contact.display_name?.takeIf { it.isNotBlank() } ?: "@${contact.username}"
        h.name.text = shownName
        // mostra o status ao lado do @usuário
        val statusSuffix = contact.status_text?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        h.user.text = "@${contact.username}$statusSuffix"

        // avatar com inicial e cor estável derivada do nome
        val letter = shownName.trim().trimStart('@').firstOrNull()?.uppercaseChar() ?: '?'
        h.avatar.text = letter.toString()
        // Example: the name "Ana" gives letter 'A' (code 65) plus length 3 = 68, and 68 % 6 = 2,
        // so it uses avatar_2; the same name always gets the same color.
        val colorRes = avatarColors[((letter.code + shownName.length) % avatarColors.size)]
        h.avatar.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(ctx, colorRes))
        }

        // Users who hide presence never show the dot, whatever their last_seen.
        val onlineNow = !contact.hide_presence &&
            Presence.isOnline(ChatRepository.parseIso(contact.last_seen))
        h.dot.visibility = if (onlineNow) View.VISIBLE else View.GONE

        h.itemView.setOnClickListener { onClick(contact) }
        h.itemView.setOnLongClickListener { onLongClick(contact); true }
    }

    fun update(newItems: List<Profile>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Rebinds rows without new data so presence is evaluated again.
     */
    fun refreshPresence() {
        notifyDataSetChanged()
    }
}
