/*
 * Creates a group with the chosen members, then reloads the chat list and opens the new group's
 * chat by its id; a null id only shows a toast.
 */
package com.landavo.app.ui

import android.content.Intent
import android.widget.Toast
import com.landavo.app.data.ChatRepository

internal suspend fun ChatListActivity.createGroupAndOpen(groupName: String, memberIds: List<String>) {
    val gid = ChatRepository.createGroup(meId, groupName, memberIds)
    if (gid == null) {
        Toast.makeText(this, "No se pudo crear el grupo. Revisa tu conexión.", Toast.LENGTH_LONG).show()
    } else {
        loadChats(false)
        startActivity(Intent(this, ChatActivity::class.java).apply {
            putExtra("title", groupName)
            putExtra("group_id", gid)
        })
    }
}
