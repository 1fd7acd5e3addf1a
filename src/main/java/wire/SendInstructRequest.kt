/*
 * Defines the body of a send-instruct call, encoded by the plugin-generated serializer under a
 * fixed serial name, with value equality written by hand.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * encryptedTravelId and content have no defaults, so decoding fails when either one is absent;
 * only userAgent may be left out.
 */
@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.SendInstructRequest")
internal class SendInstructRequest(
    val encryptedTravelId: String,
    val content: String,
    val userAgent: String? = null,
) {
    override fun toString(): String = "SendInstructRequest(encryptedTravelId=$encryptedTravelId, content=$content, userAgent=$userAgent)"

    override fun hashCode(): Int {
        var result = encryptedTravelId.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + userAgent.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SendInstructRequest) return false
        if (encryptedTravelId != other.encryptedTravelId) return false
        if (content != other.content) return false
        if (userAgent != other.userAgent) return false
        return true
    }
}
