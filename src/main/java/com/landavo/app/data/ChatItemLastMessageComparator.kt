/*
 * Recency sorter for chat lists; every element is cast to ChatItem, so other types throw
 * ClassCastException.
 */
package com.landavo.app.data

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders [ChatItem]s newest first by the parsed [ChatItem.lastMessageAt].
 */
internal class ChatItemLastMessageComparator<T> :
    Comparator<T> {
    /**
     * Equal parsed timestamps return zero, so a stable sort keeps their incoming order.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            ChatRepository.parseIso((b as ChatItem).lastMessageAt), // descending: b first
            ChatRepository.parseIso((a as ChatItem).lastMessageAt),
        )
}
