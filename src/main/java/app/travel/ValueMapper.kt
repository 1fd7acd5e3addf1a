package app.travel

import cn.zalterio.opensdk.ModeValue
import cn.zalterio.opensdk.TravelStatusValue

internal object ValueMapper {
    /**
     * Lenient parsing: unknown strings fall back to the raw constructor and never throw.
     */
    fun parseMode(raw: String): ModeValue =
        when (raw.trim().lowercase()) {
            "adventure", "wander" -> ModeValue.adventure
            "directing", "direct", "story" -> ModeValue.directing
            "acting" -> ModeValue.acting
            else -> ModeValue(raw)
        }

    fun parseTravelStatus(raw: String): TravelStatusValue =
        when (raw.trim().lowercase()) {
            "init" -> TravelStatusValue.init
            "pending" -> TravelStatusValue.pending
            "running", "joined", "streaming" -> TravelStatusValue.running
            "paused" -> TravelStatusValue.paused
            "completed", "complete", "finished" -> TravelStatusValue.completed
            "failed" -> TravelStatusValue.failed
            else -> TravelStatusValue(raw)
        }
}
