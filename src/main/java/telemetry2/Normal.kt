/*
 * Wraps one ChannelElement envelope as a TelemetryEntry, compared by envelope value.
 */
package telemetry2

data class Normal(
    val envelope: ChannelElement,
) : TelemetryEntry
