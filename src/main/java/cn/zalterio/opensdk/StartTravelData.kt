/*
 * Serializable payload for starting a travel: two encrypted ids and a mode are required, and the
 * other fields are optional.
 */
package cn.zalterio.opensdk

import kotlinx.serialization.Serializable

/**
 * When decoding, missing optional fields take their defaults, such as the Simple creation model,
 * an empty version and null values.
 */
@Serializable
data class StartTravelData(
    val encryptedTravelId: String,
    val encryptedWorldId: String,
    val mode: ModeValue,
    val creationModel: CreationModelValue = CreationModelValue.Simple,
    val playUrl: String? = null,
    val firstFrame: String? = null,
    val bgmUrl: String? = null,
    val version: String = "",
    val aspectRatio: String? = null,
    val maxExperienceTimeSec: Int? = null,
)
