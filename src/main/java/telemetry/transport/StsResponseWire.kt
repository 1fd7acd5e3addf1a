/*
 * Holds the STS response as it is read from the wire, with the four credential keys named through
 * @SerialName; StsResponseWireSerializer maps it, and topic and source may be missing.
 */
package telemetry.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The credential keys of the STS response are uppercase; the remaining keys are not. */
@Serializable(with = StsResponseWireSerializer::class)
internal data class StsResponseWire(
    @SerialName("AccessKeyId") val accessKeyId: String,
    @SerialName("AccessKeySecret") val accessKeySecret: String,
    @SerialName("SecurityToken") val securityToken: String,
    @SerialName("Expiration") val expiration: String,
    val endpoint: String,
    val project: String,
    val logstore: String,
    val topic: String? = null,
    val source: String? = null,
) {
    /**
     * The secret and the security token print as <redacted>, while the access key id and all other
     * fields print as they are.
     */
    override fun toString(): String =
        "StsResponseWire(accessKeyId=$accessKeyId, accessKeySecret=<redacted>, " +
            "securityToken=<redacted>, expiration=$expiration, endpoint=$endpoint, " +
            "project=$project, logstore=$logstore, topic=$topic, source=$source)"
}
