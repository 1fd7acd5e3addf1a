/*
 * Maps raw server strings for mode and travel status onto the SDK's known constants, ignoring
 * surrounding whitespace and letter case.
 */
package app.travel

import cn.zalterio.opensdk.ModeValue
import cn.zalterio.opensdk.TravelStatusValue

internal object ValueMapper {
    /**
     * Lenient parsing: unknown strings fall back to the raw constructor and never throw.
     */
    fun parseMode(raw: String): ModeValue =
        when (raw.trim().lowercase()) {
            "adventure", "wander" -> ModeValue.Adventure
            "directing", "direct", "story" -> ModeValue.Directing
            "acting" -> ModeValue.Acting
            else -> ModeValue(raw)
        }

    /**
     * Several spellings collapse to one constant, e.g. " Streaming " trims and lowercases to
     * streaming and yields Running; an unknown value keeps its untrimmed raw text.
     */
    fun parseTravelStatus(raw: String): TravelStatusValue =
        when (raw.trim().lowercase()) {
            "init" -> TravelStatusValue.Init
            "pending" -> TravelStatusValue.Pending
            "running", "joined", "streaming" -> TravelStatusValue.Running
            "paused" -> TravelStatusValue.Paused
            "completed", "complete", "finished" -> TravelStatusValue.Completed
            "failed" -> TravelStatusValue.Failed
            else -> TravelStatusValue(raw)
        }
}
