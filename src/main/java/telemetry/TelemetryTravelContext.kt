/*
 * Pairs an initialization id with one travel lifecycle id.
 */
package telemetry

internal data class TelemetryTravelContext(
    val initializationId: String,
    val travelLifecycleId: String
)
