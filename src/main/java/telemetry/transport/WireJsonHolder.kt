/*
 * Supplies a Json instance for wire payloads that fails on any key the target type does not
 * declare instead of skipping it.
 */
package telemetry.transport

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

public class WireJsonHolder {
    val json: Json = Json { configureJson(this) }

    private companion object {
        fun configureJson(builder: JsonBuilder) {
            // Unknown keys make decoding fail.
            builder.ignoreUnknownKeys = false
        }
    }
}
