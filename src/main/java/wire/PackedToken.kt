/*
 * Holds app, channel and user ids with a token for serialization; the three ids use lowercase wire
 * keys such as appid instead of the Kotlin property names.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires every field except nonce and timestamp, which fall back to their declared
 * defaults when missing.
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.PackedRtcAuth")
public data class PackedToken(
    @SerialName("appid") val appId: String,
    @SerialName("channelid") val channelId: String,
    @SerialName("userid") val userId: String,
    val nonce: String = "",
    val timestamp: Long = 0,
    val token: String,
) {
    // Reported under the wire name rather than the Kotlin class name.
    override fun toString(): String =
        "PackedRtcAuth(appId=$appId, channelId=$channelId, userId=$userId, nonce=$nonce, timestamp=$timestamp, token=$token)"
}
