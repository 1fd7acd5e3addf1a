/*
 * Wraps one ChannelElement envelope as a TelemetryEntry, compared by envelope value.
 */
package telemetry2

data class Critical(
    val envelope: ChannelElement,
) : TelemetryEntry
