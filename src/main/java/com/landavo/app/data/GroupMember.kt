/*
 * Serializable record linking one user to one group; role and timestamps default to null when
 * absent.
 */
package com.landavo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
    val group_id: String,
    val user_id: String,
    val role: String? = null,
    val cleared_at: String? = null,
    val joined_at: String? = null
)
