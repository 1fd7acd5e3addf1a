/*
 * Decodes a nullable string field without failing on a mismatched type. It reads the raw JSON
 * element and keeps only string primitives, so null, numbers, booleans, objects and arrays all
 * become null. Encoding and the descriptor reuse the standard nullable string serializer.
 */
package wire

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal object LenientNullableStringSerializer : KSerializer<String?> {
    private val nullableStringSerializer = String.serializer().nullable

    override val descriptor: SerialDescriptor = nullableStringSerializer.descriptor

    override fun serialize(encoder: Encoder, value: String?) {
        encoder.encodeSerializableValue(nullableStringSerializer, value)
    }

    override fun deserialize(decoder: Decoder): String? {
        // For example, 42 decodes to null while "42" decodes to "42".
        return when (val element = decoder.decodeSerializableValue(JsonElement.serializer())) {
            is JsonNull -> null
            is JsonPrimitive -> if (element.isString) element.content else null
            else -> null
        }
    }
}
