/*
 * Asks for a call push to peerUser, passing the video flag, and logs whether the Worker confirmed
 * it.
 */
package com.landavo.app.call

import com.landavo.app.data.AppwriteClient

/**
 * Pide al Worker el push de llamada al otro usuario y registra si quedó
 * confirmado.
 */
internal suspend fun CallActivity.notifyOutgoingCall() {
    val pushed = AppwriteClient.notifyCallPush(meUser, peerUser, video)
    // An unconfirmed push is only logged, never retried, so the call goes on either way.
    log(
        if (pushed) "Push de llamada confirmado por el Worker ✅"
        else "Push de llamada SIN confirmar (Worker landavo-push sin desplegar o sin destino FCM); la entrante depende del buzón."
    )
}
