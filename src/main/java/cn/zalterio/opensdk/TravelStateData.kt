/*
 * Serializable pairing of an encrypted travel identifier with its status.
 */
package cn.zalterio.opensdk

import kotlinx.serialization.Serializable

@Serializable
data class TravelStateData(
    val encryptedTravelId: String,
    val status: TravelStatusValue
)
