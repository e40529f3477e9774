/*
 * Orders messages by parsed created_at, earliest first; compareValues puts null parse results
 * before all others.
 */
package com.landavo.app.ui

import com.landavo.app.data.ChatMessage
import com.landavo.app.data.ChatRepository
import kotlin.comparisons.compareValues

internal class CreatedAtComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(ChatRepository.parseIso(a.created_at), ChatRepository.parseIso(b.created_at))
}
