/*
 * Counts each install once: ensureCounted launches bumpOnce on the main dispatcher, which checks
 * the LocalStore flag and then either reads the total through readTotal or calls the bump RPC.
 * Every path catches failures with runCatching, so callers only ever receive a number or null.
 */
package com.landavo.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Visitor counter: every install counts once.
 * First launch on a device calls the `bump_visitor` RPC (one round-trip): it adds 1
 * and returns the new total. The per-device flag in [LocalStore] guarantees one bump
 * per install; later launches skip the RPC and just read the stored total. Counting
 * is best-effort.
 */
object VisitorCounter {

    /** The stored visitor total (null if unreachable or missing). */
    suspend fun readTotal(): Long? = runCatching {
        val rows = AppwriteClient.restGet("/rest/v1/stats?key=eq.visitors&select=value")
        val raw = rows.firstOrNull()?.get("value") ?: return@runCatching null
        // json value may be a number or a quoted string
        val s = raw.toString().trim().trim('"')
        // A value of "42" parses directly, while "42.0" fails toLongOrNull and becomes 42 through
        // the Double step.
        s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong()
    }.getOrNull()

    /**
     * Count this install exactly once. Returns the total (best-known value when the
     * bump gives no number), or null when nothing could be read. A bump that fails
     * is retried on a later launch, since the install is only flagged after a
     * confirmed +1.
     */
    suspend fun bumpOnce(context: Context): Long? {
        if (LocalStore.visitorCounted(context)) return readTotal()
        return runCatching {
            // If this call throws, runCatching yields null straight away, leaving the flag unset
            // and skipping the fallback read.
            val total = AppwriteClient.rpcNumber("bump_visitor")
            // Only flag done once the backend actually confirmed the +1.
            if (total != null) LocalStore.setVisitorCounted(context)
            // A confirmed bump that returns no number still falls back to reading the stored
            // total.
            total ?: readTotal()
        }.getOrNull()
    }

    /** Convenience: run the bump on the main scope and deliver the total. */
    fun ensureCounted(
        context: Context,
        onTotal: (Long?) -> Unit,
    ) {
        // onTotal runs on the main thread, and any exception thrown by bumpOnce is delivered to it
        // as null.
        CoroutineScope(Dispatchers.Main).launch {
            onTotal(runCatching { bumpOnce(context) }.getOrNull())
        }
    }
}
