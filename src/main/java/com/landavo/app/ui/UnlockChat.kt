/*
 * Checks a password against the server and, if it passes, unlocks one locked chat by adding its
 * key to AppLock.unlockedChats. AppwriteClient.auth with "verify" runs first. On success the
 * activity records the key, reloads the thread, sets the conversation as the open chat and clears
 * its notifications. A wrong password or any exception shows a long toast and closes the activity.
 */
package com.landavo.app.ui

import android.widget.Toast
import com.landavo.app.AppLock
import com.landavo.app.LandaVoApp
import com.landavo.app.R
import com.landavo.app.data.AppwriteClient
import com.landavo.app.notify.NotificationHelper
import kotlinx.serialization.json.JsonObject

internal class UnlockChat(
    val username: String,
    val pass: String,
    val lockKey: String,
    val activity: ChatActivity
) {
    suspend operator fun invoke() {
            try {
                val json = AppwriteClient.auth(
                    "verify",
                    mapOf(
                        "username" to username,
                        "password" to pass
                    )
                )
                // A literal true in ok counts as success; a profile field counts only in a reply
                // without ok, so {"ok":false,"profile":{}} stays locked.
                val ok = json["ok"]?.toString() == "true" || (json["ok"] == null && json["profile"] is JsonObject)
                if (ok) {
                    AppLock.unlockedChats.add(lockKey)
                    activity.loadThread(true)
                    LandaVoApp.openChatKey = activity.conversationKey
                    NotificationHelper.cancelConversation(activity, activity.conversationKey)
                } else {
                    Toast.makeText(activity, R.string.chat_unlock_wrong, Toast.LENGTH_LONG).show()
                    activity.finish()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    e.message ?: activity.getString(R.string.chat_unlock_error),
                    Toast.LENGTH_LONG
                ).show()
                activity.finish()
            }
    }
}
