/*
 * Serializable pairing of an encrypted travel id with its status string, both required.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.TravelStateWireData")
data class TravelStateWireData(
    val encryptedTravelId: String,
    val status: String
)
