package telemetry2

import telemetry.TelemetryTravelIdBinding

/**
 * Wraps a travel-id binding so it can be sent as a DispatchMessage.
 */
data class BindTravelId(val binding: TelemetryTravelIdBinding) : DispatchMessage
