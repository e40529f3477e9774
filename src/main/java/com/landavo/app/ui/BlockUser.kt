/*
 * Blocks a user locally from the settings screen, then clears the input field and redraws the
 * block list.
 */
package com.landavo.app.ui

import android.widget.EditText
import android.widget.Toast
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore

suspend fun SettingsActivity.blockUser(u: String, etBlock: EditText) {
        val p = ChatRepository.findProfileByUsername(u)
        // The block is stored even when no profile matches u; the id is then null.
        LocalStore.blockUser(this, meId, u, p?.id)
        etBlock.setText("")
        refreshBlockList()
        Toast.makeText(this, "Bloqueaste a @$u. No se entera y puede seguir escribiendo; aquí no verás sus mensajes.", Toast.LENGTH_LONG).show()
}
