package wire

import app.travel.ValueMapper
import cn.zalterio.opensdk.CreationModelValue
import cn.zalterio.opensdk.StartTravelData
import kotlinx.serialization.Serializable

/**
 * When the field is absent, creationModel falls back to "simple".
 */
@Serializable
internal data class StartTravelWireData(
    val encryptedTravelId: String,
    val encryptedWorldId: String,
    val mode: String,
    val playUrl: String? = null,
    val firstFrame: String? = null,
    val rtcConfig: RtcConfig? = null,
    val stream: StreamConfig? = null,
    val bgmUrl: String? = null,
    val version: String? = null,
    val aspectRatio: String? = null,
    val noStreamAutoEndTimeoutSec: Int? = null,
    val maxExperienceTimeSec: Int? = null,
    val creationModel: String = "simple",
) {
    /**
     * A missing version becomes an empty string. rtcConfig, stream and noStreamAutoEndTimeoutSec
     * are not carried into StartTravelData.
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
