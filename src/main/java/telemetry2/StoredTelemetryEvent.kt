package telemetry2

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = StoredTelemetryEventSerializer::class)
internal data class StoredTelemetryEvent(
    @JvmField val wire: TelemetryWireEvent,
    val telemetrySessionId: String,
    @JvmField val sequence: Long,
    val dimensions: TelemetryDimensions,
    val channelId: String?,
    val channelBinding: ChannelBinding,
    val travelId: String? = null,
    val rid: String? = null,
    val recordedAtMillis: Long,
    val deferredReason: DeferredInfo? = null,
) {
    /** True while the event is on the realtime path: no upload attempt has deferred it yet. */
    val isDeliveredToPrimaryExporters: Boolean get() = deferredReason == null

    /**
     * Prints only the event name and id, so channel ids, rids and other private fields stay
     * out of logs.
     */
    override fun toString(): String =
        "StoredTelemetryEvent(event=${wire.eventName.value},eventId=${wire.eventId},private=[REDACTED])"

    companion object {
        /** Element serializers the hand-written serializer reads by index: 5 and 9. */
        val serializers = ElementSerializers
    }

    object ElementSerializers {
        @Suppress("UNCHECKED_CAST")
        operator fun <T> get(index: Int): KSerializer<T> = when (index) {
            5 -> ChannelBinding.serializer()
            9 -> DeferredInfo.serializer()
            else -> throw IndexOutOfBoundsException("element $index")
        } as KSerializer<T>
    }
}
