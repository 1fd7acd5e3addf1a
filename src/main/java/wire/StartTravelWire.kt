/*
 * Holds start-travel data as decoded by kotlinx.serialization under a fixed serial name, with mode
 * read through ModeWireSerializer and creationModel defaulting to "simple". toStartTravelData
 * turns it into the SDK's StartTravelData.
 */
package wire

import app.travel.ValueMapper
import cn.zalterio.opensdk.CreationModelValue
import cn.zalterio.opensdk.StartTravelData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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
) {
    /**
     * Arguments are positional, so their order must match StartTravelData's constructor. mode goes
     * through ValueMapper.parseMode, and a missing version becomes an empty string. An aspect
     * ratio of " 16:9 " is trimmed to "16:9".
     */
    fun toStartTravelData(): StartTravelData =
        StartTravelData(
            encryptedTravelId,
            encryptedWorldId,
            ValueMapper.parseMode(mode),
            CreationModelValue(creationModel),
            playUrl,
            firstFrame,
            bgmUrl,
            version ?: "",
            // 空白的宽高比按未下发处理
            aspectRatio?.trim()?.takeIf { it.isNotEmpty() },
            maxExperienceTimeSec,
        )
}
