package telemetry2

import kotlinx.serialization.KSerializer

/** Wire form of the event severity; [value] is the value sent. */
enum class EventLevel(val value: String) {
    Info("info"),
    Warn("warn"),
    Error("error"),
    ;

    companion object {
        val DEFAULT: EventLevel = Info

        @JvmField
        val serializerDelegate: Lazy<KSerializer<EventLevel>> =
            lazy { wireEnumSerializer<EventLevel>("cn.zalterio.opensdk.internal.telemetry.EventLevel") }

        fun serializer(): KSerializer<EventLevel> = EventLevelCompanion().serializer()
    }
}
