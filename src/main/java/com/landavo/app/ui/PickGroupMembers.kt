/*
 * Builds a group-creation picker from the user's contacts plus the current peer, fetched as
 * profiles and shown in a multi-choice dialog with the peer first and preselected. Confirming with
 * a selection creates the group inside the activity's lifecycle scope and opens a ChatActivity for
 * the new group id. An empty selection shows a toast and calls the activity to show the picker
 * again.
 */
package com.landavo.app.ui

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.landavo.app.data.ChatRepository
import kotlinx.coroutines.launch

/** Crear un grupo: permite elegir quiénes lo integran. */
internal suspend fun pickGroupMembers(
    activity: ChatActivity,
    peer: String,
    groupName: String,
) {
    // A failed contact lookup yields an empty list, so the peer can still be offered alone.
    val contacts = runCatching { ChatRepository.listContactIds(activity.meId) }.getOrDefault(emptyList())
    // distinct drops the peer if it is also a contact.
    val candidateIds = (listOf(peer) + contacts).distinct()
    val candidates = runCatching { ChatRepository.listProfilesByIds(candidateIds) }.getOrDefault(emptyList())
    // True sorts above false and the sort is stable, so [a, peer, b] becomes [peer, a, b].
    val sorted = candidates.sortedByDescending { it.id == peer }
    if (sorted.isEmpty()) {
        Toast.makeText(activity, "No se pudieron cargar tus contactos. Revisa tu conexión.", Toast.LENGTH_LONG).show()
        return
    }
    val names = sorted.map { (it.display_name?.takeIf { n -> n.isNotBlank() }) ?: "@${it.username}" }.toTypedArray()
    // Shared with the dialog listener, which updates it; the positive button reads it.
    val checked = BooleanArray(sorted.size) { sorted[it].id == peer }
    AlertDialog.Builder(activity)
        .setTitle("¿Quiénes van en «$groupName»?")
        .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
        .setPositiveButton("Crear grupo") { _, _ ->
            val members = sorted.filterIndexed { i, _ -> checked[i] }.map { it.id }
            if (members.isEmpty()) {
                Toast.makeText(activity, "Elige al menos un contacto para el grupo.", Toast.LENGTH_LONG).show()
                activity.pickGroupMembersFromChat(groupName, peer)
            } else {
                activity.lifecycleScope.launch {
                    // A null id means creation failed.
                    val id = ChatRepository.createGroup(activity.meId, groupName, members)
                    if (id != null) {
                        activity.startActivity(
                            Intent(activity, ChatActivity::class.java).apply {
                                putExtra("title", groupName)
                                putExtra("group_id", id)
                            }
                        )
                    } else {
                        Toast.makeText(activity, "No se pudo crear el grupo. Revisa tu conexión.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
