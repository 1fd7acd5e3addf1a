/*
 * Serializable request payload that ends a travel, identified by its encrypted travel id.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * failCode and userAgent may be omitted when decoding and then become null.
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.EndTravelRequest")
public data class EndTravelRequest(
    val encryptedTravelId: String,
    val failCode: String? = null,
    val userAgent: String? = null,
)
