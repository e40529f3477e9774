/*
 * Runs one people search for the chat-list panel. It does an exact username lookup and a broader
 * search, puts the exact hit first, then fills the adapter and toggles the empty-state label.
 */
package com.landavo.app.ui

import android.view.View
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.Profile

internal suspend fun ChatListActivity.searchPanel(seq: Int, term: String) {
    // Both lookups swallow failures, so a failed call just contributes no results.
    val exact = runCatching {
        ChatRepository.findProfileByUsername(AppwriteClient.normUser(term))
    }.getOrNull()
    val people = runCatching { ChatRepository.searchPeople(term, meId) }.getOrNull() ?: emptyList()
    // A newer search that bumped panelSearchSeq, or a closed panel, makes these results stale.
    if (seq != panelSearchSeq || !panelSearchActive) return // busca obsoleta ou painel fechado — descarta

    val merged = LinkedHashMap<String, Profile>()
    // Your own profile is excluded, and the map drops duplicates from the broader search.
    if (exact != null && exact.id != meId) merged[exact.id] = exact
    for (p in people) if (p.id !in merged) merged[p.id] = p

    val list = merged.values.toList()
    searchAdapter.update(list)
    tvSearchEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
}
