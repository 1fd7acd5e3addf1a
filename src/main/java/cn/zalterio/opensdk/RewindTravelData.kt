/*
 * Serializable record of a rewound travel's encrypted id, status and resume time.
 */
package cn.zalterio.opensdk

import kotlinx.serialization.Serializable

@Serializable
data class RewindTravelData(
    val encryptedTravelId: String,
    val status: TravelStatusValue,
    val resumedAtSec: Double,
)
