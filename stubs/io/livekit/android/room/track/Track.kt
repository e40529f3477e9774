// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android.room.track

abstract class Track internal constructor() {
    enum class Source { CAMERA }
}
