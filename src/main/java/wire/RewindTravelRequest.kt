/*
 * Serializable request carrying an encrypted travel id, a fractional-second rewind target and an
 * optional user agent.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.RewindTravelRequest")
data class RewindTravelRequest(
    val encryptedTravelId: String,
    val rewindToSec: Double,
    val userAgent: String? = null
)
