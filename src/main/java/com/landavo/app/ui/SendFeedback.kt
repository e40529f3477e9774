/*
 * Sends feedback with the user's id and username, clearing the field only when the repository
 * reports success; on failure the text stays in the field.
 */
package com.landavo.app.ui

import android.widget.EditText
import android.widget.Toast
import com.landavo.app.data.ChatRepository

suspend fun SettingsActivity.sendFeedback(body: String, etFeedback: EditText) {
        val ok = ChatRepository.sendFeedback(meId, meUsername, body)
        if (ok) {
            etFeedback.setText("")
            Toast.makeText(
                this,
                "¡Gracias por tu opinión! ✅",
                Toast.LENGTH_SHORT
            ).show()
        } else Toast.makeText(this, "No se pudo enviar. Revisa tu conexión.", Toast.LENGTH_LONG).show()
}
