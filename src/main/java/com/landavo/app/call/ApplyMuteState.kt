/*
 * Turns the local microphone on or off from the muted flag and restyles the button; failures are
 * only logged.
 */
package com.landavo.app.call

import com.landavo.app.R
import io.livekit.android.room.Room

internal suspend fun CallActivity.applyMuteState(room: Room) {
    try {
        // Reads muted as already set; this function never changes it.
        room.localParticipant.setMicrophoneEnabled(!muted)
        runOnUiThread {
            btnMute.setBackgroundResource(if (muted) R.drawable.bg_call_btn_round_on else R.drawable.bg_call_btn_round)
        }
    } catch (e: Throwable) { logFail("Silenciar", e) }
}
