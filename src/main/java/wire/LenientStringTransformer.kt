/*
 * Normalizes a JSON element before decoding. String and integer primitives pass through unchanged,
 * and every other element becomes JsonNull.
 */
package wire

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.intOrNull

/**
 * 仅保留字符串与整型的 [JsonPrimitive]，其余（对象、数组、布尔、小数等）统一转为 [JsonNull]。
 */
object LenientStringTransformer : JsonTransformingSerializer<JsonElement>(JsonElement.serializer()) {
    override fun transformDeserialize(element: JsonElement): JsonElement {
        if (element !is JsonPrimitive) return JsonNull
        return when {
            element.isString -> element
            // For example, 7 passes, while 7.5, true or a number beyond Int range becomes
            // JsonNull.
            element.intOrNull != null -> element
            else -> JsonNull
        }
    }
}
