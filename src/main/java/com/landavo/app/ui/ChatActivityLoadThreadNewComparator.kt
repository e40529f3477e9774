/*
 * Orders chat messages ascending by their parsed created_at value, so a list sorted with it runs
 * oldest first.
 */
package com.landavo.app.ui

import com.landavo.app.data.ChatMessage
import com.landavo.app.data.ChatRepository

/**
 * Compares two [ChatMessage]s by their created_at using [ChatRepository.parseIso].
 */
private class ChatActivityLoadThreadNewComparator : Comparator<ChatMessage> {
        override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(
            ChatRepository.parseIso(a.created_at),
            ChatRepository.parseIso(b.created_at)
        )
    }
