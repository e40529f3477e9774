/*
 * Builds invite links, turns pasted or scanned text back into a username, and asks the signed-in
 * user whether to add that person as a contact. parseInvite accepts either an "LANDAVO|" payload
 * or any text containing "#invitar-". It normalizes the name with AppwriteClient.normUser and
 * rejects results shorter than three characters. showConsent looks the profile up inside the given
 * scope and shows a non-cancelable dialog. Either button clears the pending invite in LocalStore
 * before calling onDone.
 */
package com.landavo.app.ui

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import kotlinx.coroutines.launch

/** Partir y consumir invitaciones .../#invitar-<usuario> / scheme LANDAVO|. */
object InviteHelper {

    fun inviteUrl(username: String) = "https://landavo.example/#invitar-$username"
    fun publicUrl() = "https://landavo.example/#unete"

    fun parseInvite(raw: String?): String? {
        val r = raw?.trim()
        if (r.isNullOrBlank()) return null
        if (r.startsWith("LANDAVO|")) {
            val u = AppwriteClient.normUser(r.removePrefix("LANDAVO|"))
            return if (u.length >= 3) u else null
        }
        val i = r.indexOf("#invitar-")
        if (i >= 0) {
            // The offset 9 is the length of "#invitar-", and the split keeps only the text before
            // a query, space or newline, so ".../#invitar-ana?x=1" yields "ana" before
            // normalization.
            val u = AppwriteClient.normUser(r.substring(i + 9).split("?", " ", "\n").firstOrNull().orEmpty())
            if (u.length >= 3) return u
        }
        return null
    }

    /** Consentimiento: nunca agrega solo. Llama onDone cuando el usuario decida. */
    fun showConsent(context: Context, scope: LifecycleCoroutineScope, username: String, onDone: (() -> Unit)? = null) {
        // With no stored profile id, this returns without a dialog and never calls onDone.
        val myId = SessionStore.getProfileId(context) ?: return
        scope.launch {
            val p = runCatching { ChatRepository.findProfileByUsername(username) }.getOrNull()
            val nombre = p?.display_name?.takeIf { it.isNotBlank() } ?: "@$username"
            // Uses the first letter of the name, with any leading @ removed and uppercased, so
            // "@bob" gives "B"; an empty name gives "?".
            val letra = nombre.trim().trimStart('@').firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            AlertDialog.Builder(context)
                .setTitle("Invitación de LandaVo")
                .setMessage("$letra  $nombre (@$username)\n\n¿Quieres agregar a @$username a tus contactos?")
                .setPositiveButton("➕ Agregar") { _, _ ->
                    scope.launch {
                        // Looks the profile up again only when the first lookup failed or found
                        // nothing.
                        val id = p?.id ?: runCatching { ChatRepository.findProfileByUsername(username)?.id }.getOrNull()
                        if (id == null) {
                            Toast.makeText(context, "No encontré a @$username.", Toast.LENGTH_LONG).show()
                        } else {
                            ChatRepository.addContact(myId, id)
                            Toast.makeText(context, "Agregaste a @$username ✅", Toast.LENGTH_SHORT).show()
                        }
                        // The pending invite is cleared whether or not the profile was found.
                        LocalStore.savePendingInvite(context, null)
                        onDone?.invoke()
                    }
                }
                .setNegativeButton("Ahora no") { _, _ ->
                    LocalStore.savePendingInvite(context, null)
                    onDone?.invoke()
                }
                .setCancelable(false)
                .show()
        }
    }
}
