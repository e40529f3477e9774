/*
 * Holds one user's profile as a kotlinx-serializable value, where only id and username are
 * required.
 */
package com.landavo.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, absent optional fields take their defaults of null or false.
 */
@Serializable
data class Profile(
    val id: String,
    val username: String,
    val display_name: String? = null,
    val photo_url: String? = null,
    val status_text: String? = null,
    val pin_enabled: Boolean = false,
    val hide_presence: Boolean = false,
    val last_seen: String? = null,
    val created_at: String? = null
)
