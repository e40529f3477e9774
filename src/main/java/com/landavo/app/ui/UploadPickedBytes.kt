package com.landavo.app.ui

/** Prepara los bytes elegidos para el envío con preparePhoto. */
internal fun uploadPickedBytes(activity: ChatActivity, bytes: ByteArray) = activity.preparePhoto(bytes)
