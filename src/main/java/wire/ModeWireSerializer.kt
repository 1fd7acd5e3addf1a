/*
 * Decodes a mode field that may arrive as a numeric code or as a name. It maps 1, 2 and 3 to
 * wander, story and acting, and returns any other value unchanged. Encoding writes the string as
 * given.
 */
package wire

import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

internal object ModeWireSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ModeWire", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String {
        // A decoder that is not a JSON decoder skips the mapping and reads a plain string.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeString()
        val element = jsonDecoder.decodeJsonElement()
        // Primitives use their unquoted content, so 2, "2" and " 2 " all map to story. Objects and
        // arrays fall back to their JSON text.
        val content = (element as? JsonPrimitive)?.content ?: element.toString()
        // 数字编码的模式映射为名称，其他值原样返回
        return when (content.trim().lowercase(Locale.ROOT)) {
            "1" -> "wander"
            "2" -> "story"
            "3" -> "acting"
            else -> content
        }
    }
}
