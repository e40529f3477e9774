/*
 * Immutable row for the chat list, direct or group, holding last-message preview, tick state,
 * unread counts and peer presence.
 */
package com.landavo.app.data

/**
 * Defaults give a read chat whose last message is text.
 */
data class ChatItem(
    val key: String,
    val isGroup: Boolean,
    val title: String,
    val photoUrl: String?,
    val preview: String,
    val lastMessageAt: String?,
    val ticks: String = "",
    val ticksRead: Boolean = false,
    val hasUnread: Boolean = false,
    val unreadCount: Int = 0,
    val lastMessageKind: String = "text",
    val lastMessageBody: String? = null,
    val lastMessageId: String? = null,
    val lastMessageSenderId: String = "",
    val peerLastSeenMs: Long = 0L,
    val peerHidePresence: Boolean = false,
)
