/*
 * Sorts chat messages ascending by parsed created_at. Equal parsed values compare as zero, so
 * their relative order is left to the sort that uses this comparator.
 */
package com.landavo.app.ui

import com.landavo.app.data.ChatMessage
import com.landavo.app.data.ChatRepository

private class ChatActivityMergePendingComparator : Comparator<ChatMessage> {
            override fun compare(a: ChatMessage, b: ChatMessage): Int {
                // Order by the parsed created_at timestamp, not by string compare.
                return compareValues(
                    ChatRepository.parseIso(a.created_at),
                    ChatRepository.parseIso(b.created_at)
                )
            }
        }
