/*
 * Serializable request body carrying a ticket, with client defaulting to android and region
 * optional.
 */
package telemetry.transport

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("cn.zalterio.opensdk.internal.telemetry.transport.TelemetryAuthClient.StsRequest")
public data class StsRequest(
  val ticket: String,
  val client: String = "android",
  val region: String? = null,
)
