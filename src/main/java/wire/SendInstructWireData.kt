/*
 * Serializable payload of encrypted travel id, content and accepted flag, under a fixed serial
 * name.
 */
package wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cn.zalterio.opensdk.internal.api.SendInstructWireData")
data class SendInstructWireData(
    val encryptedTravelId: String,
    val content: String,
    val accepted: Boolean
) {
}
