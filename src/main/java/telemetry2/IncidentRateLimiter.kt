/*
 * Passes each Incident to the logger at most once per 60-second window for each enum constant,
 * keeping last send times in a lock-free array indexed by ordinal, and ignores any exception the
 * logger throws.
 */
package telemetry2

import java.util.concurrent.atomic.AtomicLongArray

class IncidentRateLimiter(private val logger: (Incident) -> Unit) : StorageIncidentObserver {
    private val windowMs = 60_000L

    private val nowMs: () -> Long = Clock

    private val lastSentMs = AtomicLongArray(Incident.entries.size)

    override fun report(incident: Incident) {
        val index = incident.ordinal
        val now = nowMs().coerceAtLeast(1L)
        while (true) {
            val previous = lastSentMs.get(index)
            val elapsed = now - previous
            // Zero means never sent, which is why now is clamped to at least 1; a negative
            // elapsed, from a clock that went backwards, also suppresses.
            if (previous != 0L && (elapsed < 0 || elapsed < windowMs)) return
            // A failed compare-and-set means another caller changed the slot first, so the loop
            // rereads it and only the winner logs.
            if (lastSentMs.compareAndSet(index, previous, now)) break
        }
        runCatching { logger(incident) }
    }
}
