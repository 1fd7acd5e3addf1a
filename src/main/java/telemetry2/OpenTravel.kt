package telemetry2

import telemetry.TelemetryTravelContext

/**
 * Dispatch message carrying a travel context into the pipeline.
 */
internal data class OpenTravel(val context: TelemetryTravelContext) : DispatchMessage
