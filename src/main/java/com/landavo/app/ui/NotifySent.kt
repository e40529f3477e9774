/*
 * Forwards both usernames, the kind, the body, the host activity's peerId and the message row id
 * to notifyMsgPush.
 */
package com.landavo.app.ui

import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatMessage

/** Avisa al receptor con el cuerpo y el id del mensaje; los errores se ignoran. */
internal suspend fun notifySent(
    hostActivity: ChatActivity,
    meUser: String,
    peerUser: String,
    kind: String,
    body: String?,
    row: ChatMessage,
) {
    runCatching { AppwriteClient.notifyMsgPush(meUser, peerUser, kind, body, hostActivity.peerId, row.id) }
}
