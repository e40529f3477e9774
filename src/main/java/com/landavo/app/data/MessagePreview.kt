/*
 * Serializable record of a message's ids, kind, optional body and timestamp strings; nullable
 * fields default to null.
 */
package com.landavo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessagePreview(
    val id: String,
    val sender_id: String,
    val receiver_id: String,
    val kind: String,
    val body: String? = null,
    val created_at: String,
    val delivered_at: String? = null,
    val read_at: String? = null,
)
