package com.landavo.app.ui

import android.view.View
import com.landavo.app.R
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.Presence

/** Busca perfil/presenca do peer e atualiza o header. */
internal suspend fun ChatActivity.updatePresenceFor(pid: String) {
    runCatching {
        val p = ChatRepository.getPeerProfile(pid) ?: return@runCatching

        peerUsername = p.username
        tvSubtitle.text = when {
            p.hide_presence -> p.status_text ?: ""
            else -> {
                // decisao por last_seen
                val ms = ChatRepository.parseIso(p.last_seen)
                if (ms > 0 && System.currentTimeMillis() - ms < Presence.ONLINE_MS)
                    getString(R.string.chat_online)
                else
                    lastSeenText(ms) ?: (p.status_text ?: "")
            }
        }
        if (!p.display_name.isNullOrBlank()) tvTitle.text = p.display_name

        // foto: aplica so se o peer tem foto valida (nao remove em erro/ausencia
        // transitoria) e so quando muda -> sem flicker
        val url = AppwriteClient.safeUrl(p.photo_url)
        if (url.isNotEmpty() && url != headerPhotoUrl) {
            headerPhotoUrl = url
            ivAvatarPhoto.visibility = View.VISIBLE
            AvatarLoader.loadInto(ivAvatarPhoto, url)
        }
    }
}
