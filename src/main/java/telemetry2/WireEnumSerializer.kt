/*
 * Builds a serializer that writes an enum constant as a string of its name under the given serial
 * name and reads it back by that name.
 */
package telemetry2

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes an enum constant as its name. */
internal inline fun <reified E : Enum<E>> wireEnumSerializer(serialName: String): KSerializer<E> =
    object : KSerializer<E> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: E) = encoder.encodeString(value.name)

        // A string that matches no constant's name exactly makes enumValueOf throw
        // IllegalArgumentException.
        override fun deserialize(decoder: Decoder): E = enumValueOf<E>(decoder.decodeString())
    }
