/*
 * Sends a reject signal with an empty JSON payload from meUser to peerUser.
 */
package com.landavo.app.call

import com.landavo.app.data.CallSignaling

/** Avisa al otro usuario que rechazaste la llamada. */
internal suspend fun CallActivity.sendRejectSignal() {
    CallSignaling.sendSignal(meUser, peerUser, "reject", "{}")
}
