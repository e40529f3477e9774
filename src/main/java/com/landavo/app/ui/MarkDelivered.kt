/*
 * Passes the undelivered list to ChatRepository.markDelivered as a single suspend call.
 */
package com.landavo.app.ui

import com.landavo.app.data.ChatRepository

internal class MarkDelivered(
    val undelivered: List<String>
) {
    suspend operator fun invoke() {
            ChatRepository.markDelivered(undelivered)
    }
}
