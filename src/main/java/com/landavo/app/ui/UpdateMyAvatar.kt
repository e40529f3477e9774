/*
 * Reads the picked image, shrinks it and stores it, writes the resulting URL into the profile,
 * then refreshes the on-screen photo and status strip.
 */
package com.landavo.app.ui

import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.Toast
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository

/**
 * Cambiar la foto de perfil: la redimensiona con ImageUtils.resizeJpeg,
 * intenta subirla al bucket `media` y, si la subida no devuelve URL,
 * guarda el data URL base64 directo en photo_url.
 */
internal suspend fun ChatListActivity.updateMyAvatar(uri: Uri) {
    // A null stream or a read error stops here with a toast, before the spinner is shown.
    val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: run {
        Toast.makeText(this, "No pude leer esa foto.", Toast.LENGTH_SHORT).show()
        return
    }
    val out = ImageUtils.resizeJpeg(bytes, 256, 82) ?: bytes

    progress.visibility = View.VISIBLE
    // The user id, a millisecond timestamp and a random suffix make each upload path distinct, so
    // repeat uploads don't collide.
    val path = "avatar/" + meId + "/" + System.currentTimeMillis() + "-" + AppwriteClient.rand8() + ".jpg"
    val photoUrl = AppwriteClient.uploadStorage("media", path, out, "image/jpeg")
        ?: ("data:image/jpeg;base64," + Base64.encodeToString(out, Base64.NO_WRAP))
    // The value goes through jsonString so the URL or base64 text forms a valid JSON string.
    val ok = ChatRepository.updateMyProfile(
        meId, "{\"photo_url\":${ChatRepository.jsonString(photoUrl)}}"
    )
    // The spinner is hidden on both outcomes before the result toast.
    progress.visibility = View.GONE
    if (ok) {
        Toast.makeText(this, "Foto de perfil actualizada ✅", Toast.LENGTH_SHORT).show()
        loadMyPhoto(); statusStrip?.load()
    } else {
        Toast.makeText(this, "No se pudo guardar la foto.", Toast.LENGTH_LONG).show()
    }
}
