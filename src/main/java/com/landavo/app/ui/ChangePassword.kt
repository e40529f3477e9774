/*
 * Asks the backend auth call to change the signed-in user's password and reports the result in a
 * toast. The progress indicator is hidden whether the call succeeds, is refused or throws.
 */
package com.landavo.app.ui

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.LocalStore

suspend fun SettingsActivity.changePassword(newPass: String, etNewPass: EditText) {
        try {
            val j = AppwriteClient.auth("change_password", mapOf("username" to meUsername, "new_password" to newPass))
            progress.visibility = View.GONE
            // A non-null error key means the backend refused the change, so the field keeps its
            // text and the local flag is left alone.
            if (j["error"] != null) {
                Toast.makeText(this, j["error"].toString(), Toast.LENGTH_LONG).show(); return
            }
            etNewPass.setText("")
            // The PIN is cached as enabled only after a successful change.
            LocalStore.setPinEnabledCached(this, true)
            Toast.makeText(this, "Clave cambiada ✅ Úsala la próxima vez que LandaVo te la pida.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            progress.visibility = View.GONE
            Toast.makeText(this, "No se pudo cambiar la clave: ${e.message}", Toast.LENGTH_LONG).show()
        }
}
