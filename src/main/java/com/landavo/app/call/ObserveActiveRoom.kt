/*
 * Hands the given room straight to observeEvents and does nothing else.
 */
package com.landavo.app.call

import io.livekit.android.room.Room

/** Observa los eventos de la sala activa. */
internal suspend fun CallActivity.observeActiveRoom(activeRoom: Room) {
    observeEvents(activeRoom)
}
