/*
 * Telemetry switch plus an optional logger that replaces the default.
 */
package telemetry

internal data class InternalTelemetryOptions(
    val enabled: Boolean = true,
    val sinkOverride: EventLogger? = null
)
