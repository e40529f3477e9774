// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

class LocalParticipant internal constructor() {
    /** Estado pedido por la app para el micrófono y la cámara. */
    internal var microphoneEnabled: Boolean = false
    internal var cameraEnabled: Boolean = false

    private val cameraPublication = TrackPublication(VideoTrack())

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        microphoneEnabled = enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        cameraEnabled = enabled
        return true
    }

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        if (source == Track.Source.CAMERA && cameraEnabled) cameraPublication else null
}
