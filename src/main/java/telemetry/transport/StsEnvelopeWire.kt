/*
 * Decodes a JSON response envelope carrying an StsResponseWire payload, success flag, error
 * details and trace id, each field optional.
 */
package telemetry.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Missing keys decode as null; errorCode stays a raw JsonElement, so any JSON value type is
 * accepted without conversion.
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.telemetry.transport.StsEnvelopeWire")
internal data class StsEnvelopeWire(
    val data: StsResponseWire? = null,
    val isSuccess: Boolean? = null,
    val errorCode: JsonElement? = null,
    val errorMsg: String? = null,
    val traceId: String? = null,
)
