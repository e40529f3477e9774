/*
 * Existing contacts go straight to the chat; anyone else gets a confirm dialog whose add button
 * runs in the activity's lifecycle scope and opens the chat only on success.
 */
package com.landavo.app.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.Profile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Si el usuario ya está en tus contactos abre el chat directo; si no,
 * pregunta si quieres agregarlo antes de abrirlo.
 */
internal suspend fun ChatListActivity.showAddContactDialog(p: Profile) {
    // A failed lookup yields an empty list, so the user is offered the add dialog rather than an
    // error; a cancelled one (the screen closed meanwhile) ends here.
    val contactIds = runCatching { ChatRepository.listContactIds(meId) }
        .getOrElse { if (it is CancellationException) throw it else emptyList() }
    if (contactIds.contains(p.id)) {
        openPanelChat(p)
        return
    }
    // A null or blank display name falls back to the @username.
    val displayName = p.display_name?.takeIf { it.isNotBlank() } ?: "@${p.username}"
    AlertDialog.Builder(this)
        .setTitle("Agregar contacto")
        .setMessage("¿Agregar a $displayName (@${p.username}) a tus contactos?")
        .setPositiveButton("➕ Agregar") { _, _ ->
            lifecycleScope.launch {
                val added = ChatRepository.addContact(meId, p.id)
                // A false result keeps the user on the list with a connection hint.
                if (added) {
                    Toast.makeText(this@showAddContactDialog, "Agregaste a @${p.username} ✅", Toast.LENGTH_SHORT).show()
                    openPanelChat(p)
                } else {
                    Toast.makeText(this@showAddContactDialog, "No se pudo agregar. Revisa tu conexión.", Toast.LENGTH_LONG).show()
                }
            }
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
