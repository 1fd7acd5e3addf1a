/*
 * Ids of a travel lifecycle being closed, with a terminal flag.
 */
package telemetry

internal data class TelemetryTravelClosure(
    val initializationId: String,
    val travelLifecycleId: String,
    val terminal: Boolean
)
