// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

sealed class RoomEvent(internal val room: Room) {
    /** Se recibió una pista del otro participante. */
    class TrackSubscribed(room: Room, val track: Track) : RoomEvent(room)

    /** La sala quedó desconectada. */
    class Disconnected(room: Room) : RoomEvent(room)
}
