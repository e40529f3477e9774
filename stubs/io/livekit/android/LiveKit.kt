// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** Crea una sala sin conectar. */
    fun create(appContext: Context): Room = Room(appContext)
}
