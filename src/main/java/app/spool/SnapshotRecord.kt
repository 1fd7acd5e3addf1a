package app.spool

import kotlinx.serialization.Serializable
import telemetry2.PrivateFields
import telemetry2.StoredTelemetryEvent

/**
 * One stored event, with its private fields and their expiry kept beside it rather than inside it.
 */
@Serializable
internal data class SnapshotRecord(
    val event: StoredTelemetryEvent,
    // Null when the field set was empty, so no `privateFields` key is emitted.
    val privateFields: PrivateFields? = null,
    // Null when the event had no deadline, so no `privateFieldsExpireAtMs` key is emitted.
    val privateFieldsExpireAtMs: Long? = null,
)
