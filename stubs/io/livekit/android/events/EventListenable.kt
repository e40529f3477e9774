// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android.events

import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    val events: SharedFlow<T>
}
