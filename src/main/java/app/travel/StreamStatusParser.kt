/*
 * Maps a raw stream-status string, either a numeric code or a name, to RtcStreamStatus. Null,
 * blank or unrecognised input gives Unknown.
 */
package app.travel

object StreamStatusParser {
    fun parseStreamStatus(raw: String?): RtcStreamStatus {
        // Trimming and lowercasing let input such as " Streaming " match the name table.
        val normalized = raw?.trim()?.lowercase().orEmpty()
        if (normalized.isEmpty()) return RtcStreamStatus.Unknown

        // Numeric strings never reach the name table: "3" gives Finished, "7" gives Unknown, and
        // "05" parses to 5, which gives Paused.
        normalized.toIntOrNull()?.let { code ->
            return when (code) {
                1 -> RtcStreamStatus.Init
                2 -> RtcStreamStatus.Streaming
                3 -> RtcStreamStatus.Finished
                4 -> RtcStreamStatus.Disabled
                5 -> RtcStreamStatus.Paused
                else -> RtcStreamStatus.Unknown
            }
        }

        return when (normalized) {
            "init", "initializing", "created", "creating" -> RtcStreamStatus.Init
            "streaming", "push", "pushing", "running" -> RtcStreamStatus.Streaming
            "finished", "complete", "completed", "ended" -> RtcStreamStatus.Finished
            "disabled" -> RtcStreamStatus.Disabled
            "paused" -> RtcStreamStatus.Paused
            else -> RtcStreamStatus.Unknown
        }
    }
}
