// Stand-in for the LiveKit Android SDK (no media; it records state so the app's call code runs).
package io.livekit.android.renderer

import android.content.Context
import android.view.View

/** Vista de video sin imagen: solo registra si la sala la inicializó. */
class TextureViewRenderer(context: Context) : View(context) {
    internal var initialized: Boolean = false
}
