package com.landavo.app.ui

import android.net.Uri

/** Lee los bytes del contenido elegido; devuelve null si no se pudo abrir o leer. */
internal fun readPickedBytes(activity: ChatActivity, uri: Uri): ByteArray? =
    runCatching { activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
