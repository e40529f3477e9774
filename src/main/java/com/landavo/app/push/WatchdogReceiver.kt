/*
 * Whenever a broadcast reaches this receiver, it calls SyncService.startWatchdog again while
 * SessionStore reports a signed-in profile, so the cycle stops after logout.
 */
package com.landavo.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.landavo.app.data.SessionStore

/**
 * Re-arms the [SyncService] watchdog each time it fires, as long as a profile is signed in.
 */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (SessionStore.getProfileId(context) == null) return  // logged out — don't re-arm
        SyncService.startWatchdog(context)
    }
}
