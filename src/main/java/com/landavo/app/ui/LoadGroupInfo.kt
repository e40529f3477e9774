/*
 * Loads a group's members and their profiles to fill the chat header subtitle and the adapter's
 * member data. Member ids minus the current user go to groupOtherIds, and profile names go to
 * groupNames. The subtitle is built from those, then the adapter is updated and fully redrawn.
 * Errors are swallowed, so earlier values stay in place.
 */
package com.landavo.app.ui

import com.landavo.app.R
import com.landavo.app.data.ChatRepository

internal class LoadGroupInfo(
    val gid: String,
    val activity: ChatActivity
) {
    suspend operator fun invoke() {
            try {
                val members = ChatRepository.listGroupMembers(gid)
                activity.groupOtherIds = members.map { it.user_id }.filter { it != activity.meId }
                // имена участников для шапки и адаптера
                val profiles = ChatRepository.listProfilesByIds(members.map { it.user_id })
                activity.groupNames = profiles.associate {
                    // Blank or null display names fall back to "@" plus the username.
                    it.id to (it.display_name?.takeIf { n -> n.isNotBlank() } ?: "@" + it.username)
                }
                val names = activity.groupOtherIds.mapNotNull { activity.groupNames[it] }
                // For example, five named members show the first three plus the "more" string
                // formatted with 2.
                activity.tvSubtitle.text = when {
                    names.isEmpty() -> activity.getString(R.string.chat_group_members_none)
                    names.size <= 3 -> names.joinToString(", ")
                    else -> names.take(3).joinToString(", ") + " " +
                        activity.getString(R.string.chat_group_members_more, names.size - 3)
                }
                activity.adapter.updateMembers(activity.groupOtherIds, activity.groupNames)
                activity.adapter.notifyDataSetChanged()
            } catch (e: Throwable) { /* non-fatal */ }
    }
}
