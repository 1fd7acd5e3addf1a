package wire

import kotlinx.serialization.Serializable

/**
 * Raw wire format of rewind travel data.
 */
@Serializable(with = RewindTravelWireDataSerializer::class)
data class RewindTravelWireData(
    val encryptedTravelId: String,
    val status: String,
    val resumedAtSec: Double,
)
