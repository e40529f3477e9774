// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class VideoTrack internal constructor() : Track() {
    /** Vistas a las que la pista "dibuja" (sin imagen real). */
    internal val renderers = mutableListOf<TextureViewRenderer>()

    fun addRenderer(renderer: TextureViewRenderer) {
        if (renderer !in renderers) renderers.add(renderer)
    }
}
