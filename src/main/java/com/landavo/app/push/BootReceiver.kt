/*
 * After boot, and only if SessionStore holds a profile id, this re-arms push, starts SyncService
 * and schedules its watchdog on an IO coroutine, keeping the broadcast open until all three calls
 * return.
 */
package com.landavo.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.landavo.app.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Re-arms push, the sync poller and its watchdog after boot, as long as a profile is signed in.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        if (SessionStore.getProfileId(context) == null) return // not signed in — nothing to arm
        // goAsync keeps the broadcast alive after onReceive returns, so the finally block below
        // must always call finish on it.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Each step is wrapped on its own, so one that throws does not skip the steps
                // after it.
                runCatching { LandaVoMessagingService.bootstrapPush(context) }
                runCatching { SyncService.start(context) }
                runCatching { SyncService.scheduleWatchdog(context) }
            } finally {
                pending.finish()
            }
        }
    }
}
