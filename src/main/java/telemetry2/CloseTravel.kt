/*
 * Dispatch message that carries a travel closure from the telemetry package.
 */
package telemetry2

import telemetry.TelemetryTravelClosure

internal data class CloseTravel(val closure: TelemetryTravelClosure) : DispatchMessage
