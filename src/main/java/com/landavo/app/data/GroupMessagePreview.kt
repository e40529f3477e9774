/*
 * Serializable summary of one group message; property names are the snake_case serialized keys.
 */
package com.landavo.app.data

import kotlinx.serialization.Serializable

/**
 * Missing body or read_by fields decode to null and an empty list.
 */
@Serializable
data class GroupMessagePreview(
    val id: String,
    val group_id: String,
    val sender_id: String,
    val kind: String,
    val body: String? = null,
    val created_at: String,
    val read_by: List<String> = emptyList(),
)
