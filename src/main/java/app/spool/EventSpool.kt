/*
 * Keeps telemetry events in a list that mirrors one encrypted snapshot file; every public
 * operation goes through isAvailable, so the file is decrypted and decoded lazily, once. Each
 * change runs enforceLimits, re-encodes the whole list and persists it, and a failed write sets
 * degraded so a later duplicate append retries the write. A corrupt file or lost key deletes the
 * file and starts empty.
 */
package app.spool

import kotlinx.serialization.SerializationException
import telemetry2.DeferredReason
import telemetry2.DurabilityMode
import telemetry2.PrivateFields
import telemetry2.StoredTelemetryEvent

internal class EventSpool(
    private val store: AtomicFileStore,
    private val cipher: EncryptedSnapshotStore,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val limits = SpoolLimits()
    @JvmField internal val events = mutableListOf<StoredTelemetryEvent>()
    private var loaded = false
    /**
     * True while the last persist failed, so the file lags behind the list.
     */
    private var degraded = false

    fun load(): SpoolLoadResult {
        // After the first completed load this returns the in-memory count without reading the file
        // again.
        if (loaded) return SpoolLoadResult(LoadStatus.Loaded, events.size)
        val encrypted = try {
            store.read()
        } catch (_: Exception) {
            // Leaves loaded false, so the next isAvailable call retries the read.
            return SpoolLoadResult(LoadStatus.IoFailure, 0)
        }
        loaded = true
        degraded = false
        if (encrypted == null) {
            events.clear()
            return SpoolLoadResult(LoadStatus.Empty, 0)
        }
        return when (val decoded = cipher.decrypt(encrypted)) {
            CorruptResult -> reset(LoadStatus.CorruptDeleted)
            is Success -> {
                val restored = try {
                    SnapshotJson.decodeEvents(decoded.plaintext)
                } catch (_: SerializationException) {
                    return reset(LoadStatus.CorruptDeleted)
                } catch (_: IllegalArgumentException) {
                    return reset(LoadStatus.CorruptDeleted)
                }
                events.clear()
                events += restored
                degraded = false
                // A restored snapshot may hold events that aged out or break limits since it was
                // written; the file is rewritten only when something changed.
                val maintenance = enforceLimits(nowMs())
                val result = SpoolLoadResult(LoadStatus.Loaded, events.size, maintenance)
                if (maintenance.changed) persist()
                result
            }
            KeyLostResult -> reset(LoadStatus.KeyLostDeleted)
        }
    }

    /**
     * Only an I/O failure reports unavailable; a corrupt or key-lost load has already reset to an
     * empty, usable spool.
     */
    fun isAvailable(): Boolean {
        if (!loaded) {
            val result = load()
            if (result.status == LoadStatus.IoFailure) return false
        }
        return true
    }

    fun append(event: StoredTelemetryEvent): SpoolMutationResult {
        if (!isAvailable()) {
            return SpoolMutationResult(MutationStatus.PersistenceUnavailable, fallbackToMemory = true)
        }
        // Memory-only events are refused without touching the list or the file.
        if (event.wire.priority == DurabilityMode.MemoryOnly) {
            return SpoolMutationResult(MutationStatus.RejectedMemoryOnly)
        }
        // Caps the private-field expiry at now plus the private age limit, even when the event
        // carries a later privateFieldsExpireAtMs.
        val admitted = event.withPrivateTelemetryExpiry(nowMs())
        // The age check uses the event's own timestamp, so an old event is refused before it joins
        // the list.
        if (nowMs() - admitted.wire.timestampMillis > SpoolLimits.MAX_AGE_MILLIS) {
            return SpoolMutationResult(
                status = MutationStatus.RejectedExpired,
            )
        }
        // A known id is not added twice; when the last write failed, the existing list is written
        // again, otherwise the earlier copy counts as already on disk.
        if (events.any { it.wire.eventId == admitted.wire.eventId }) {
            val persisted = if (degraded) persist() else true
            return SpoolMutationResult(
                status = if (persisted) MutationStatus.Persisted else MutationStatus.PersistenceUnavailable,
                inputEventPersisted = persisted,
            )
        }
        // Copies taken so a failed write can restore the list and degraded flag to their state
        // before this append.
        val previous = events.toList()
        val previousDegraded = degraded
        events += admitted
        val maintenance = enforceLimits(nowMs())
        // Limits may evict the new event itself, for example a low-rank event that is the oldest
        // when the count cap is hit.
        val retainedAfterLimits = events.any { it.wire.eventId == admitted.wire.eventId }
        val persisted = persist()
        if (!persisted) {
            events.clear()
            events += previous
            degraded = previousDegraded
        }
        // After a rollback no maintenance took effect, except that an event the limits dropped
        // counts as one eviction.
        val maintenanceOutcome = if (persisted) maintenance else {
            if (retainedAfterLimits) {
                SpoolMaintenanceDelta()
            } else {
                SpoolMaintenanceDelta(0, 1, 0)
            }
        }
        // fallbackToMemory is set only when the write failed yet limits would have kept the event.
        return SpoolMutationResult(
            status = if (persisted) MutationStatus.Persisted else MutationStatus.PersistenceUnavailable,
            maintenance = maintenanceOutcome,
            fallbackToMemory = !persisted && retainedAfterLimits,
            inputEventPersisted = persisted && retainedAfterLimits,
        )
    }

    fun removeEvents(eventIds: Set<String>) {
        if (!isAvailable() || eventIds.isEmpty()) return
        // Rewrites the file only when at least one id matched.
        if (events.removeAll { it.wire.eventId in eventIds }) persist()
    }

    fun setReason(eventIds: Set<String>, reason: DeferredReason) {
        if (!isAvailable() || eventIds.isEmpty()) return
        var changed = false
        for (index in events.indices) {
            val event = events[index]
            if (event.wire.eventId in eventIds && event.deferredReason != reason) {
                events[index] = event.copy(deferredReason = reason)
                changed = true
            }
        }
        // Writes only when some event's reason actually changed.
        if (changed) persist()
    }

    /**
     * Hands out up to [limit] events for upload without removing them, most important first: by
     * durability, then oldest timestamp, then sequence. Limits are applied first, so nothing
     * expired is handed out.
     */
    fun peek(limit: Int = Int.MAX_VALUE): SpoolPeekResult {
        if (!isAvailable()) return SpoolPeekResult(emptyList(), SpoolMaintenanceDelta())
        val maintenance = enforceLimits(nowMs())
        // The result is returned even if this write fails; sortedWith builds a new list, so
        // callers never hold the live one.
        if (maintenance.changed) persist()
        return SpoolPeekResult(events.sortedWith(uploadOrder).take(limit), maintenance)
    }

    fun reset(status: LoadStatus = LoadStatus.Empty): SpoolLoadResult {
        events.clear()
        loaded = true
        degraded = false
        // Delete failures are swallowed; loaded stays true so the missing file is not read again.
        runCatching { store.delete() }
        return SpoolLoadResult(status, 0)
    }

    /**
     * Drops events past MAX_AGE_MILLIS and strips expired private fields, evicts down to maxCount,
     * strips private fields until the encoded size plus ENVELOPE_OVERHEAD_BYTES fits
     * maxEncryptedBytes, then evicts whole events until it fits. Each eviction removes the minimum
     * under evictionOrder, so with ranks 2, 0 and 1 the rank-0 event goes first.
     */
    fun enforceLimits(now: Long): SpoolMaintenanceDelta {
        val expired = pruneExpired(now)
        var evicted = 0

        while (events.size > limits.maxCount) {
            events.removeAt(events.indices.minWithOrNull(evictionOrder) ?: 0)
            evicted++
        }

        var snapshot = SnapshotJson.encodeEvents(events)
        val trim = if (snapshot.size + SnapshotCipher.ENVELOPE_OVERHEAD_BYTES > limits.maxEncryptedBytes) {
            var strippedNow = 0
            // Re-encodes the whole list after each strip and stops at the first fit, so as few
            // events as possible lose their private fields.
            for (index in events.indices.sortedWith(privateStripOrder)) {
                if (!events[index].wire.privateFields.isEmpty()) {
                    events[index] = stripPrivateFields(events[index])
                    strippedNow++
                    snapshot = SnapshotJson.encodeEvents(events)
                    if (snapshot.size + SnapshotCipher.ENVELOPE_OVERHEAD_BYTES <= limits.maxEncryptedBytes) break
                }
            }
            PrivateTrimResult(snapshot, strippedNow)
        } else {
            PrivateTrimResult(snapshot, 0)
        }
        snapshot = trim.plaintext
        val stripped = expired.strippedPrivateFields + trim.stripped
        // When stripping every private field is still too large, whole events go, re-encoding
        // after each removal; an empty list ends the loop.
        while (events.isNotEmpty() &&
            snapshot.size + SnapshotCipher.ENVELOPE_OVERHEAD_BYTES > limits.maxEncryptedBytes
        ) {
            events.removeAt(events.indices.minWithOrNull(evictionOrder) ?: 0)
            evicted++
            snapshot = SnapshotJson.encodeEvents(events)
        }
        return SpoolMaintenanceDelta(
            expired.expiredEvents,
            evicted,
            stripped,
        )
    }

    /**
     * Counts removed events by the size difference; its eviction count is always zero.
     */
    private fun pruneExpired(now: Long): SpoolMaintenanceDelta {
        val before = events.size
        events.removeAll { now - it.wire.timestampMillis > SpoolLimits.MAX_AGE_MILLIS }
        var stripped = 0
        // Events whose private fields have passed their expiry keep only their public data.
        for (index in events.indices) {
            val event = events[index]
            val privateExpiry = event.wire.privateFieldsExpireAtMs
            // A null or future private-field expiry keeps the fields.
            if (event.wire.privateFields.isEmpty() || privateExpiry == null || privateExpiry > now) {
                continue
            }
            events[index] = stripPrivateFields(event)
            stripped++
        }
        return SpoolMaintenanceDelta(
            before - events.size,
            0,
            stripped,
        )
    }

    private fun persist(): Boolean {
        val encrypted = cipher.encrypt(SnapshotJson.encodeEvents(events))
        // The real ciphertext is checked because enforceLimits only adds a fixed overhead to the
        // plaintext size; a null or oversize result sets degraded without writing.
        if (encrypted == null || encrypted.size > limits.maxEncryptedBytes) {
            degraded = true
            return false
        }
        val persisted = runCatching { store.write(encrypted) }.getOrDefault(false)
        degraded = !persisted
        return persisted
    }

    /**
     * Example: with now 1000 and a private age limit of 500 the cap is 1500; an expiry of 2000 or
     * null becomes 1500, while 1200 stays.
     */
    private fun StoredTelemetryEvent.withPrivateTelemetryExpiry(now: Long): StoredTelemetryEvent {
        if (wire.privateFields.isEmpty()) return this
        val cappedExpiry = now + SpoolLimits.MAX_PRIVATE_TELEMETRY_AGE_MILLIS
        val privateExpiry = wire.privateFieldsExpireAtMs ?: cappedExpiry
        return copy(wire = wire.copy(privateFieldsExpireAtMs = privateExpiry.coerceAtMost(cappedExpiry)))
    }

    private fun stripPrivateFields(event: StoredTelemetryEvent): StoredTelemetryEvent {
        // Clears the expiry along with the fields, so pruneExpired does not strip or count the
        // event again.
        return event.copy(wire = event.wire.copy(privateFields = PrivateFields(), privateFieldsExpireAtMs = null))
    }

    private val uploadOrder = KindTimeIdComparator(KindTimeComparator(KindComparator()))

    /**
     * These comparators take indices and read events at comparison time, so they see the current
     * list.
     */
    private val evictionOrder = compareBy<Int> { rankOf(events[it].wire.priority) }
        .then(compareBy<Int> { events[it].wire.timestampMillis })
        .then(compareBy<Int> { events[it].wire.eventId })

    /**
     * Lowest rank first; within a rank, events not delivered to primary exporters sort before
     * delivered ones, then oldest, then smallest id.
     */
    private val privateStripOrder = compareBy<Int> { rankOf(events[it].wire.priority) }
        .then(compareBy<Int> {
            if (events[it].isDeliveredToPrimaryExporters) 1 else 0
        })
        .then(compareBy<Int> { events[it].wire.timestampMillis })
        .then(compareBy<Int> { events[it].wire.eventId })

    /**
     * Higher ranks are evicted and stripped later.
     */
    private fun rankOf(priority: DurabilityMode): Int = when (priority) {
        DurabilityMode.MustDeliver -> 2
        DurabilityMode.BestEffort -> 1
        DurabilityMode.SendIfCheap -> 0
        DurabilityMode.MemoryOnly -> -1
    }

    companion object {
        // The Priority* comparators read ranks through this.
        @JvmStatic
        fun rankOf(spool: EventSpool, priority: DurabilityMode): Int = spool.rankOf(priority)
    }
}
