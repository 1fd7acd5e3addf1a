package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial name is TravelIdRequest, like the class name. userAgent decodes as null when
 * absent.
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.TravelIdRequest")
public data class TravelIdRequest(
    val encryptedTravelId: String,
    val userAgent: String? = null,
) {
    // Reported under the wire name.
    override fun toString(): String =
        "TravelIdRequest(encryptedTravelId=$encryptedTravelId, userAgent=$userAgent)"
}
