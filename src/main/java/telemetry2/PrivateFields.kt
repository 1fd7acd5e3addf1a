package telemetry2

import kotlinx.serialization.Serializable

typealias TelemetryWirePrivateFields = PrivateFields

/**
 * The ticket and its fingerprint; they leave the device only inside an upload and are kept out
 * of the string form.
 */
@Serializable(with = TelemetryWirePrivateFieldsSerializer::class)
data class PrivateFields(
    val ticket: String? = null,
    val ticketFingerprint: String? = null,
) {
    fun isEmpty(): Boolean = ticket == null && ticketFingerprint == null

    fun isNotEmpty(): Boolean = !isEmpty()

    override fun toString(): String = "TelemetryWirePrivateFields(private=[REDACTED])"
}
