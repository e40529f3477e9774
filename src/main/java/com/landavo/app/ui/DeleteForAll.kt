/*
 * Deletes one message for all participants, picking the group or direct repository call from
 * activity.isGroup, then reloads the thread. Any failure only shows a short toast, and the thread
 * is not reloaded.
 */
package com.landavo.app.ui

import android.widget.Toast
import com.landavo.app.R
import com.landavo.app.data.ChatMessage
import com.landavo.app.data.ChatRepository

internal class DeleteForAll(
    val activity: ChatActivity,
    val message: ChatMessage
) {
    suspend operator fun invoke() {
            try {
                if (activity.isGroup) {
                    ChatRepository.deleteGroupMessageForAll(message.id)
                } else {
                    ChatRepository.deleteMessageForAll(message.id)
                }
                activity.loadThread(false)
            } catch (e: Throwable) {
                Toast.makeText(activity, R.string.chat_delete_error, Toast.LENGTH_SHORT).show()
            }
    }
}
