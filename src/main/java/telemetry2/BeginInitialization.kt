package telemetry2

import telemetry.TelemetryInitializationContext

/**
 * Dispatch message carrying the context used to begin initialization.
 */
data class BeginInitialization(
    val context: TelemetryInitializationContext,
) : DispatchMessage
