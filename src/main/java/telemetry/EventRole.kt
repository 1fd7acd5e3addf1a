package telemetry

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Role of an event; DEFAULT is the wire model's default. [value] is the constant's own name. */
@Serializable
enum class EventRole {
    Primary, Context, Diagnostic, DEFAULT;

    val value: String get() = name

    companion object {
        /** The serializer, read from Java by telemetry2.EventRoleCompanion. */
        @JvmField
        val serializerDelegate: Lazy<KSerializer<EventRole>> = lazy { serializer() }
    }
}

/** The channel tier of a stage record is its event role. */
typealias ChannelTier = EventRole
