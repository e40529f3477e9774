// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class Room internal constructor(internal val context: Context) {
    /** URL y token de la última conexión, y si la sala sigue conectada. */
    internal var url: String? = null
    internal var token: String? = null
    internal var connected: Boolean = false

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = eventFlow.asSharedFlow()
    }

    val localParticipant: LocalParticipant = LocalParticipant()

    suspend fun connect(url: String, token: String) {
        this.url = url
        this.token = token
        connected = true
    }

    fun disconnect() {
        connected = false
        localParticipant.microphoneEnabled = false
        localParticipant.cameraEnabled = false
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        viewRenderer.initialized = true
    }
}
