/*
 * Kotlinx-serializable record of an encrypted travel id and status, with optional end time,
 * duration in seconds and error details.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.EndTravelWireData")
data class EndTravelWireData(
    val encryptedTravelId: String,
    val status: String,
    val endedAt: String? = null,
    val durationSec: Int? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null
)

/**
 * Responses reuse this exact shape and serial name.
 */
typealias EndTravelResponse = EndTravelWireData
