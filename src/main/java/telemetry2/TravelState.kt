/*
 * Mutable per-travel record keyed by initialization and lifecycle ids; optional ids start null,
 * counters zero.
 */
package telemetry2

internal data class TravelState(
    val initializationId: String,
    val travelLifecycleId: String,
    var travelId: String? = null,
    var channelId: String? = null,
    var detailedCommands: Int = 0,
    var detailedCommandBytes: Long = 0,
    var suppressedCommands: Long = 0,
    var suppressedBytes: Long = 0,
    @JvmField var summaryVersion: Long? = null,
)
