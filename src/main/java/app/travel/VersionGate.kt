package app.travel

/**
 * Pure-function helpers that decide whether the SDK is allowed to proceed,
 * based on the server-returned feature gate state.
 *
 * Versions are compared as dotted-number per-segment integers, stopping at the
 * first `-` (prerelease) or `+` (build metadata).
 */
internal object VersionGate {
    /**
     * Strip prerelease and build-metadata: `1.0.0-rc.1+sha.abcd` → `1.0.0`.
     * Everything before the first `-` or `+` wins.
     */
    fun baseVersion(raw: String): String {
        val dashIdx = raw.indexOf('-')
        val plusIdx = raw.indexOf('+')
        val cut =
            when {
                dashIdx >= 0 && plusIdx >= 0 -> minOf(dashIdx, plusIdx)
                dashIdx >= 0 -> dashIdx
                plusIdx >= 0 -> plusIdx
                else -> raw.length
            }
        return raw.substring(0, cut)
    }

    /**
     * Compare two version strings segment-by-segment (dot-separated integers).
     * Returns negative / zero / positive for less-than / equal / greater-than
     * respectively. Non-integer segments are treated as `0`.
     */
    fun compareVersions(
        a: String,
        b: String,
    ): Int {
        val aSegs = baseVersion(a).split('.').map { it.toIntOrNull() ?: 0 }
        val bSegs = baseVersion(b).split('.').map { it.toIntOrNull() ?: 0 }
        val maxLen = maxOf(aSegs.size, bSegs.size)
        for (i in 0 until maxLen) {
            val av = aSegs.getOrElse(i) { 0 }
            val bv = bSegs.getOrElse(i) { 0 }
            if (av != bv) return av - bv
        }
        return 0
    }

    /**
     * Core decision: given the current SDK version + server-returned flags,
     * return the gate reason or null when the SDK may proceed.
     *
     * The kill-switch is checked before the version.
     */
    fun checkGate(
        sdkVersion: String = "0.2.3",
        state: FeatureGateState,
    ): GateReason? {
        if (!state.enabled) return GateReason.KILL_SWITCH
        val min = state.minSupportedVersion
        if (!min.isNullOrBlank() && compareVersions(sdkVersion, min) < 0) {
            return GateReason.VERSION_TOO_LOW
        }
        return null
    }

    /**
     * Human-readable description of the gate reason, with the server-supplied
     * `message` appended when it is present.
     */
    fun describeGateReason(
        reason: GateReason,
        serverMessage: String?,
        minSupportedVersion: String?,
    ): String =
        buildString {
            when (reason) {
                GateReason.KILL_SWITCH -> append("SDK disabled by server kill-switch")
                GateReason.VERSION_TOO_LOW ->
                    append("SDK version too low (minSupportedVersion=$minSupportedVersion)")
            }
            if (!serverMessage.isNullOrBlank()) {
                append("; message=")
                append(serverMessage)
            }
        }
}
