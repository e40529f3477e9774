/*
 * Turns a millisecond last-seen timestamp into an online flag or a localized label, and runs a
 * repeating main-thread timer that calls ChatRepository.heartbeat. Heartbeat.start sends a ping at
 * once and then every HEARTBEAT_MS until stop cancels the chain. HEARTBEAT_MS is shorter than
 * ONLINE_MS, so a gap between pings stays inside the online window.
 */
package com.landavo.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.landavo.app.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Presence {
    /**
     * A user counts as online when last seen within [ONLINE_MS].
     */
    fun isOnline(lastSeenMs: Long): Boolean = lastSeenMs > 0 && System.currentTimeMillis() - lastSeenMs < ONLINE_MS

    /**
     * Null when never seen.
     */
    fun lastSeenText(
        context: Context,
        lastSeenMs: Long,
    ): String? {
        if (lastSeenMs <= 0) return null
        val now = System.currentTimeMillis()
        val time = SimpleDateFormat("h:mm a", Locale.US)
        return when {
            // Buckets count elapsed time, not calendar days: someone seen 23 hours ago reads as
            // today even if that time fell on yesterday's date.
            now - lastSeenMs < DAY_MS -> context.getString(R.string.chat_last_seen_today, time.format(lastSeenMs))
            now - lastSeenMs < 2 * DAY_MS -> context.getString(R.string.chat_last_seen_yesterday, time.format(lastSeenMs))
            else ->
                context.getString(
                    R.string.chat_last_seen_date,
                    SimpleDateFormat("d/M/yyyy", Locale.US).format(lastSeenMs),
                    time.format(lastSeenMs),
                )
        }
    }

    /**
     * One immediate ping then a steady heartbeat.
     */
    class Heartbeat(private val meId: String) {
        private val handler = Handler(Looper.getMainLooper())
        private val scope = CoroutineScope(Dispatchers.Main)
        private val runnable =
            object : Runnable {
                override fun run() {
                    scope.launch { ChatRepository.heartbeat(meId) }
                    // Re-posting itself keeps the loop going until stop removes it; the launched
                    // ping does not delay the next tick.
                    handler.postDelayed(this, HEARTBEAT_MS)
                }
            }

        fun start() {
            // Clearing first stops repeated start calls from stacking two timer chains.
            handler.removeCallbacks(runnable)
            scope.launch { ChatRepository.heartbeat(meId) }
            handler.postDelayed(runnable, HEARTBEAT_MS)
        }

        fun stop() {
            handler.removeCallbacks(runnable)
        }
    }

    /** Interval between heartbeat pings. */
    const val HEARTBEAT_MS = 45_000L

    /**
     * With the 45 s interval, a user last seen 60 s ago is online and one seen 71 s ago is not.
     */
    const val ONLINE_MS = 70_000L
    private const val DAY_MS = 86_400_000L
}
