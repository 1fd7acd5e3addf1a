/*
 * Dispatch message that carries a travel-id binding from the telemetry package.
 */
package telemetry2

import telemetry.TelemetryTravelIdBinding

internal data class BindTravelId(val binding: TelemetryTravelIdBinding) : DispatchMessage
