/*
 * Carries RTC session parameters: nine optional fields that all default to null, with encoding
 * handed to RtcConfigWireSerializer. toString, hashCode and equals each cover the full field set
 * in the same order, so instances behave as values in sets and as map keys.
 */
package wire

import kotlinx.serialization.Serializable

@Serializable(with = RtcConfigWireSerializer::class)
public class RtcConfigWire(
    public val channelId: String? = null,
    public val appId: String? = null,
    public val token: String? = null,
    public val userId: String? = null,
    public val nonce: String? = null,
    public val timestamp: Long? = null,
    public val role: String? = null,
    public val username: String? = null,
    public val expireAt: Long? = null,
) {
    override fun toString(): String = "RtcConfigWire(channelId=$channelId, appId=$appId, token=$token, userId=$userId, nonce=$nonce, timestamp=$timestamp, role=$role, username=$username, expireAt=$expireAt)"

    /**
     * Any subset of fields may be null, and each null adds 0 before the next multiply by 31. An
     * instance built with no arguments therefore hashes to 0.
     */
    override fun hashCode(): Int {
        var result = channelId.hashCode()
        result = 31 * result + appId.hashCode()
        result = 31 * result + token.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + nonce.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + role.hashCode()
        result = 31 * result + username.hashCode()
        result = 31 * result + expireAt.hashCode()
        return result
    }

    /**
     * timestamp and expireAt are boxed Long? values, and == compares them by value, not by
     * reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RtcConfigWire) return false
        if (channelId != other.channelId) return false
        if (appId != other.appId) return false
        if (token != other.token) return false
        if (userId != other.userId) return false
        if (nonce != other.nonce) return false
        if (timestamp != other.timestamp) return false
        if (role != other.role) return false
        if (username != other.username) return false
        if (expireAt != other.expireAt) return false
        return true
    }
}
