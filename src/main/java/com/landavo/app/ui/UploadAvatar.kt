/*
 * Sets the profile photo from a picked image. It reads the bytes, shrinks them to a JPEG, uploads
 * them and writes the resulting URL into the profile. A failed upload falls back to an inline data
 * URL, so an error toast comes only from a failed read or a failed profile save.
 */
package com.landavo.app.ui

import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.Toast
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository

suspend fun SettingsActivity.uploadAvatar(uri: Uri) {
        // A read error or a null stream becomes null. The method then ends with a toast before
        // progress is shown.
        val raw = try {
            contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Throwable) {
            null
        }
        if (raw == null) {
            Toast.makeText(this, "No pude leer esa foto.", Toast.LENGTH_SHORT).show()
            return
        }
        // If resizing returns null, the unresized bytes are used as they are.
        val bytes = ImageUtils.resizeJpeg(raw, maxDim = 256, quality = 82) ?: raw
        progress.visibility = View.VISIBLE
        // A timestamp plus a random suffix gives each upload its own path under the user's folder.
        val fileId = "avatar/$meId/${System.currentTimeMillis()}-${AppwriteClient.rand8()}.jpg"
        // Si la subida falla, la foto se guarda embebida como data URL
        val url = AppwriteClient.uploadStorage("media", fileId, bytes, "image/jpeg")
            ?: "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        val ok = ChatRepository.updateMyProfile(meId, "{\"photo_url\":${ChatRepository.jsonString(url)}}")
        progress.visibility = View.GONE
        if (ok) {
            Toast.makeText(this, "Foto de perfil actualizada ✅", Toast.LENGTH_SHORT).show()
            loadProfile()
        } else {
            Toast.makeText(this, "No se pudo guardar la foto.", Toast.LENGTH_LONG).show()
        }
}
