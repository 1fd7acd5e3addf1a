/*
 * Ids and wall-clock time of one initialization, recorded by TelemetrySession.begin.
 */
package telemetry

internal data class TelemetryInitializationContext(
    val initializationId: String,
    val initializeEventId: String,
    val initializedAtMs: Long,
)
