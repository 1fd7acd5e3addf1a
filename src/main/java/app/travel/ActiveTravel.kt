/*
 * Holds the identifiers, mode, status, version and creation model that describe one travel as an
 * immutable value.
 */
package app.travel

import cn.zalterio.opensdk.CreationModelValue
import cn.zalterio.opensdk.ModeValue
import cn.zalterio.opensdk.TravelStatusValue

internal data class ActiveTravel(
    val encryptedTravelId: String,
    val mode: ModeValue,
    val status: TravelStatusValue,
    val version: String,
    val creationModel: CreationModelValue,
)
