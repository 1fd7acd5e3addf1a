/*
 * Internal message that asks the receiver to apply a rid binding.
 */
package telemetry2

import telemetry.TelemetryRidBinding

internal data class BindRid(
    val binding: TelemetryRidBinding,
) : DispatchMessage
