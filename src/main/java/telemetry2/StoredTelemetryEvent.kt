package telemetry2

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredTelemetryEvent(
    val wire: TelemetryWireEvent,
    val telemetrySessionId: String,
    val createdAtMillis: Long,
    val dimensions: TelemetryDimensions,
    val sessionKey: String?,
    val channelBinding: ChannelBinding,
    val extra: String? = null,
    val signature: String? = null,
    val sequenceNumber: Long,
    val trace: DeferredInfo? = null,
) {
    /**
     * Prints only the event name and id, so session keys, signatures and other private fields stay
     * out of logs.
     */
    override fun toString(): String =
        "StoredTelemetryEvent(event=${wire.eventName.value},eventId=${wire.eventId},private=[REDACTED])"
}
