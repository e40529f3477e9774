// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android.room.track

open class TrackPublication internal constructor(track: Track?) {
    val track: Track? = track
}
