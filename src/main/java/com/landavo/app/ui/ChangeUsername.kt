/*
 * Renames the signed-in user through the backend auth call, sending the current password with the
 * request. Local state changes only after the backend accepts. Failures show either the backend's
 * error text or the exception message.
 */
package com.landavo.app.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.SessionStore

suspend fun SettingsActivity.changeUsername(nuevo: String, pass: String, etNewUser: EditText, etPassForUser: EditText, tvCurrentUser: TextView) {
        try {
            val j = AppwriteClient.auth("change_username", mapOf("username" to meUsername, "new_username" to nuevo, "password" to pass))
            progress.visibility = View.GONE
            if (j["error"] != null) {
                Toast.makeText(this, j["error"].toString(), Toast.LENGTH_LONG).show(); return
            }
            // The in-memory name, the saved session and the label all change together, and only on
            // success; meId is kept, so the session still points at the same account.
            meUsername = nuevo
            SessionStore.saveSession(this, meId, nuevo)
            etNewUser.setText("")
            etPassForUser.setText("")
            tvCurrentUser.text = "Tu @usuario actual: @$nuevo"
            // Reloads the profile after the rename has been saved.
            loadProfile()
            Toast.makeText(this, "¡Listo! Ahora eres @$nuevo ✅ Tus chats y contactos quedan igual; avisa tu @ nuevo a quien te busque por el @.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            progress.visibility = View.GONE
            Toast.makeText(this, "No se pudo cambiar el @usuario: ${e.message}", Toast.LENGTH_LONG).show()
        }
}
