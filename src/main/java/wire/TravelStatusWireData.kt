package wire

import app.travel.RtcStreamStatus
import app.travel.ValueMapper
import cn.zalterio.opensdk.TravelStatusValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Raw wire format of travel status. */
@Serializable(with = TravelStatusWireDataSerializer::class)
data class TravelStatusWireData(
    val encryptedTravelId: String,
    val status: String,
    val rtcStatus: String? = null,
    val mode: String? = null,
    val createdAt: String? = null,
    val startedAt: String? = null,
    val elapsedSec: Double = 0.0,
    val currentScriptRevision: Int? = null,
    val stream: TravelStreamWire? = null,
    val rtcConfig: RtcConfigWire? = null,
    val metadata: JsonObject = JsonObject(emptyMap()),
    val errorCode: kotlinx.serialization.json.JsonElement? = null,
    val errorMessage: String? = null,
) {
    // Derived from the raw fields; not part of equals, hashCode or toString.
    val normalizedStatus: TravelStatusValue = ValueMapper.parseTravelStatus(status)
    /**
     * rtcStatus defaults to null when the payload omits it, so parseStreamStatus must accept null
     * here. The value is computed once at construction, like normalizedStatus, and only reflects
     * rtcStatus.
     */
    val rtcStreamStatus: RtcStreamStatus = RtcStreamStatus.parseStreamStatus(rtcStatus)

    companion object {
        /** Element serializers built once, by element index; only element 14 (the enum) has one. */
        internal val serializers: Array<KSerializer<*>?> = arrayOfNulls<KSerializer<*>>(14) + RtcStreamStatus.serializer()
    }
}
