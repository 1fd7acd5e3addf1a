// The plugin's serializer classes are internal to kotlinx.serialization; this object uses them directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package telemetry2

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializes TelemetryWirePrivateFields as a structure of two optional nullable strings under the
 * given serial name, with ticket at index 0 and ticketFingerprint at index 1.
 */
@OptIn(InternalSerializationApi::class)
object TelemetryWirePrivateFieldsSerializer : GeneratedSerializer<TelemetryWirePrivateFields> {
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "cn.zalterio.opensdk.internal.telemetry.TelemetryWirePrivateFields",
        this,
        2,
    ).apply {
        // The true flag marks each element optional, so input without it decodes and leaves that
        // field null.
        addElement("ticket", true)
        addElement("ticketFingerprint", true)
    }

    /**
     * The order must match the element indices in the descriptor; both elements use a nullable
     * String serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            String.serializer().nullable,
            String.serializer().nullable,
        )

    override fun serialize(encoder: Encoder, value: TelemetryWirePrivateFields) {
        val output = encoder.beginStructure(descriptor)
        // A null field is left out unless the format asks for defaults to be encoded. For example,
        // ticket "abc" with a null fingerprint writes only ticket by default.
        if (output.shouldEncodeElementDefault(descriptor, 0) || value.ticket != null) {
            output.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.ticket)
        }
        if (output.shouldEncodeElementDefault(descriptor, 1) || value.ticketFingerprint != null) {
            output.encodeNullableSerializableElement(
                descriptor,
                1,
                String.serializer(),
                value.ticketFingerprint,
            )
        }
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): TelemetryWirePrivateFields {
        val input = decoder.beginStructure(descriptor)
        var ticket: String? = null
        var ticketFingerprint: String? = null
        // A format that decodes sequentially gives elements in index order with none missing, so
        // each element is read once without the index loop.
        if (input.decodeSequentially()) {
            ticket = input.decodeNullableSerializableElement(
                descriptor,
                0,
                String.serializer(),
                ticket,
            )
            ticketFingerprint = input.decodeNullableSerializableElement(
                descriptor,
                1,
                String.serializer(),
                ticketFingerprint,
            )
        } else {
            // Otherwise elements arrive by index in any order until DECODE_DONE. A repeated index
            // replaces the earlier value, which is passed in as the previous value, and an absent
            // element stays null; any other index throws UnknownFieldException.
            while (true) {
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> ticket = input.decodeNullableSerializableElement(
                        descriptor,
                        0,
                        String.serializer(),
                        ticket,
                    )
                    1 -> ticketFingerprint = input.decodeNullableSerializableElement(
                        descriptor,
                        1,
                        String.serializer(),
                        ticketFingerprint,
                    )
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure must follow the last element so the decoder can close the structure.
        input.endStructure(descriptor)
        return TelemetryWirePrivateFields(ticket, ticketFingerprint)
    }
}
