package com.landavo.app.data

/** Resolves a user's profile-photo URL. */
internal suspend fun ChatRepository.resolvePhotoUrl(id: String): String? = getProfilePhoto(id)
