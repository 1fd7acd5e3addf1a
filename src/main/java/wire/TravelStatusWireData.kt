package wire

import app.travel.RtcStreamStatus
import app.travel.ValueMapper
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Raw wire format of travel status. */
@Serializable
data class TravelStatusWireData(
    val encryptedTravelId: String,
    val status: String,
    val rtcStatus: String? = null,
    val mode: String? = null,
    val createdAt: String? = null,
    val startedAt: String? = null,
    val elapsedSec: Double = 0.0,
    val currentScriptRevision: Int? = null,
    val stream: StreamConfig? = null,
    val rtcConfig: RtcConfig? = null,
    val metadata: JsonObject = JsonObject(emptyMap()),
    val errorCode: kotlinx.serialization.json.JsonElement? = null,
    val errorMessage: String? = null,
) {
    // Derived from the raw fields; not part of equals, hashCode or toString.
    val statusText: String = ValueMapper.parseTravelStatus(status)
    /**
     * rtcStatus defaults to null when the payload omits it, so parseStreamStatus must accept null
     * here. The value is computed once at construction, like statusText, and only reflects
     * rtcStatus.
     */
    val rtcStreamStatus: RtcStreamStatus = RtcStreamStatus.parseStreamStatus(rtcStatus)
}
