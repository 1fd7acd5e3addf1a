/*
 * Describes stream connection details decoded by the plugin-generated serializer, with every field
 * optional and null by default. uid stays a raw JsonElement, so the payload may send it in any
 * JSON shape. Equality and hashing rely on JsonElement's own structural comparison.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.TravelStreamWire")
public class TravelStreamWire(
    public val protocol: String? = null,
    public val appId: String? = null,
    public val channel: String? = null,
    public val token: String? = null,
    public val uid: JsonElement? = null,
) {
    override fun toString(): String = "TravelStreamWire(protocol=$protocol, appId=$appId, channel=$channel, token=$token, uid=$uid)"

    override fun hashCode(): Int {
        var result = protocol.hashCode()
        result = 31 * result + appId.hashCode()
        result = 31 * result + channel.hashCode()
        result = 31 * result + token.hashCode()
        result = 31 * result + uid.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TravelStreamWire) return false
        if (protocol != other.protocol) return false
        if (appId != other.appId) return false
        if (channel != other.channel) return false
        if (token != other.token) return false
        // A uid sent as the string "7" and one sent as the number 7 are not equal here, because a
        // JSON primitive's equality also checks whether it was quoted.
        if (uid != other.uid) return false
        return true
    }
}
