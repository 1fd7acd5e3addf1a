/*
 * Internal message that asks the receiver to apply a channel binding.
 */
package telemetry2

import telemetry.TelemetryChannelBinding

internal data class BindChannel(
    val binding: TelemetryChannelBinding,
) : DispatchMessage
