/*
 * Resolves a typed username to a profile and passes it on like a tapped search result, clearing
 * the search box first.
 */
package com.landavo.app.ui

import android.widget.Toast
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository

/**
 * Busca por @usuario en el backend y, si lo encuentra, limpia el buscador
 * y lo pasa a onPanelSearchResultTap.
 */
internal suspend fun ChatListActivity.searchProfileAndShow(raw: String) {
    // Any thrown error becomes null, so failures and unknown users get the same toast.
    val p = runCatching { ChatRepository.findProfileByUsername(AppwriteClient.normUser(raw)) }.getOrNull()
    if (p == null) {
        Toast.makeText(this, "No encontré a @$raw. Revisa el @usuario.", Toast.LENGTH_LONG).show()
        return
    }
    etPanelSearch.text?.clear()
    onPanelSearchResultTap(p)
}
