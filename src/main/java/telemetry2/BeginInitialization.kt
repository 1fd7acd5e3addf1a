/*
 * Internal message that starts initialization with the given context object.
 */
package telemetry2

import telemetry.TelemetryInitializationContext

internal data class BeginInitialization(
    val context: TelemetryInitializationContext,
) : DispatchMessage
