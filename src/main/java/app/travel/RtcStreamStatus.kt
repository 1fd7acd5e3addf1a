package app.travel

import kotlinx.serialization.Serializable

/**
 * Stream state the server reports for a travel's RTC channel (TravelStatusWireData.rtcStatus).
 */
@Serializable
enum class RtcStreamStatus {
    Unknown, Init, Streaming, Finished, Disabled, Paused;

    companion object {
        fun parseStreamStatus(raw: String?): RtcStreamStatus = StreamStatusParser.parseStreamStatus(raw)
    }
}
