/*
 * Turns RtcConfigWire fields into an RtcConfig, preferring values decoded from a packed token.
 * parseConfig trims the token and asks unpackToken for a Base64 JSON PackedToken. For each field
 * it takes the unpacked value when present, else the wire field. A blank token or a blank identity
 * field gives null.
 */
package app.rtc

import cn.zalterio.opensdk.LogLevel
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import logging.ZalteRioLogger as SdkLogger
import wire.PackedToken
import wire.RtcConfigWire

/**
 * parseConfig only returns instances whose appId, channelId and userId are non-blank.
 */
internal data class RtcConfig(
    val appId: String,
    val channelId: String,
    val userId: String,
    val token: String,
    val nonce: String,
    val timestamp: Long,
    val role: String,
    val username: String?,
    val expireAt: Long?,
)

private val json = Json {
    ignoreUnknownKeys = true
}

internal fun RtcConfigWire.parseConfig(): RtcConfig? {
    val packedToken = token.orEmpty().trim()
    if (packedToken.isBlank()) {
        SdkLogger.log(LogLevel.VERBOSE, "rtc.config.absent") { "reason=tokenBlank" }
        return null
    }

    val unpackedToken = unpackToken(packedToken)
    // A packed token that lacks appId still falls back to the wire appId; each field falls back on
    // its own.
    val mergedAppId = unpackedToken?.appId ?: appId.orEmpty()
    val mergedChannelId = unpackedToken?.channelId ?: channelId.orEmpty()
    val mergedUserId = unpackedToken?.userId ?: userId.orEmpty()
    // With nothing unpacked, the trimmed wire string itself is the token.
    val mergedToken = unpackedToken?.token ?: packedToken
    if (mergedAppId.isBlank() || mergedChannelId.isBlank() || mergedUserId.isBlank()) {
        SdkLogger.warn("rtc.config.parseFailed") {
            "reason=missingIdentityFields, packedToken=${unpackedToken != null}, " +
                "appId=${mergedAppId.isNotBlank()}, channelId=${mergedChannelId.isNotBlank()}, userId=${mergedUserId.isNotBlank()}"
        }
        return null
    }

    return RtcConfig(
        appId = mergedAppId,
        channelId = mergedChannelId,
        userId = mergedUserId,
        token = mergedToken,
        nonce = unpackedToken?.nonce ?: nonce.orEmpty(),
        timestamp = unpackedToken?.timestamp ?: timestamp ?: 0L,
        role = role.orEmpty(),
        username = username,
        expireAt = expireAt,
    )
}

@OptIn(ExperimentalEncodingApi::class)
private fun unpackToken(packedToken: String): PackedToken? {
    // Short values are treated as a raw token, not packed Base64 JSON.
    if (packedToken.length < 32) {
        return null
    }
    return try {
        json.decodeFromString<PackedToken>(Base64.decode(packedToken).decodeToString())
    } catch (_: IllegalArgumentException) {
        SdkLogger.log(LogLevel.DEBUG, "rtc.config.packedDecodeSkipped") { "reason=notBase64" }
        null
    }
}
