/*
 * Wraps a response. The code field stays as raw JSON of any shape, and message and data default to
 * null.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.ApiEnvelope")
internal data class ApiEnvelope<T>(
    val code: JsonElement,
    val message: String? = null,
    val data: T? = null,
)
