/*
 * Applies the current cameraOff flag to the LiveKit local camera, then restyles the button and
 * shows or hides the local preview.
 */
package com.landavo.app.call

import android.view.View
import com.landavo.app.R
import io.livekit.android.room.Room

internal suspend fun CallActivity.applyCameraState(room: Room) {
    try {
        // Reads cameraOff as already set; this function never flips it.
        room.localParticipant.setCameraEnabled(!cameraOff)
        if (!cameraOff) attachLocalVideo(room) // volver a anclar el video local
        runOnUiThread {
            btnCamera.setBackgroundResource(if (cameraOff) R.drawable.bg_call_btn_round_on else R.drawable.bg_call_btn_round)
            localContainer.visibility = if (cameraOff) View.GONE else View.VISIBLE
        }
    } catch (e: Throwable) { logFail("Cámara on/off", e) }
}
