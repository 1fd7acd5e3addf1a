package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the descriptor name independent of this class's package and name.
 * Absent optional fields decode to their defaults, with creationModel as "simple".
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.StartTravelWireData")
data class StartTravelWire(
    val encryptedTravelId: String,
    val encryptedWorldId: String,
    @Serializable(with = ModeWireSerializer::class)
    val mode: String,
    val playUrl: String? = null,
    val firstFrame: String? = null,
    val rtcConfig: RtcConfigWire? = null,
    val stream: TravelStreamWire? = null,
    val bgmUrl: String? = null,
    val version: String? = null,
    val aspectRatio: String? = null,
    val noStreamAutoEndTimeoutSec: Int? = null,
    val maxExperienceTimeSec: Int? = null,
    val creationModel: String = "simple",
)
