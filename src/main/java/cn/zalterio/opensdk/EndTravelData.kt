package cn.zalterio.opensdk

import kotlinx.serialization.Serializable

/** Data returned by [ZalteRio.endTravel]. */
@Serializable
data class EndTravelData(
    /** Encrypted travel identifier from server. */
    val encryptedTravelId: String,
    /** Travel status after end request is processed. */
    val status: TravelStatusValue,
    /** End timestamp of the travel. */
    val endedAt: String,
    /** Travel duration in seconds. */
    val durationSec: Int,
)
