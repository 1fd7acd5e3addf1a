package app.spool

import kotlinx.serialization.json.Json
import telemetry2.PrivateFields
import telemetry2.StoredTelemetryEvent

/**
 * JSON codec for [StoredTelemetryEvent] lists. Each event's private fields and their
 * expiry are stored beside the event rather than inside it. Defaults are encoded, null
 * values are left out, and unknown keys make the decode fail.
 */
internal object SnapshotJson {
    private val JSON: Json =
        Json {
            encodeDefaults = true
            explicitNulls = false
            // A snapshot with keys this codec doesn't know fails to decode instead of losing data.
            ignoreUnknownKeys = false
        }

    fun encodeEvents(events: MutableList<StoredTelemetryEvent>): ByteArray {
        val snapshot =
            Snapshot(
                records =
                    events.map { event ->
                        SnapshotRecord(
                            // The event itself is stored without its private fields.
                            event = event.copy(wire = event.wire.copy(privateFields = PrivateFields(), privateFieldsExpireAtMs = null)),
                            privateFields = event.wire.privateFields.takeIf { it.isNotEmpty() },
                            privateFieldsExpireAtMs = event.wire.privateFieldsExpireAtMs,
                        )
                    },
            )
        return JSON.encodeToString(Snapshot.serializer(), snapshot).toByteArray(Charsets.UTF_8)
    }

    fun decodeEvents(bytes: ByteArray): List<StoredTelemetryEvent> {
        // The snapshot is always UTF-8, whatever the platform's default charset.
        val snapshot = String(bytes, Charsets.UTF_8).let { JSON.decodeFromString(Snapshot.serializer(), it) }
        return snapshot.records.map { record ->
            val e = record.event
            // Put the separately stored private fields back into the event.
            e.copy(
                wire =
                    e.wire.copy(
                        privateFields = record.privateFields ?: PrivateFields(),
                        privateFieldsExpireAtMs = record.privateFieldsExpireAtMs,
                    ),
            )
        }
    }
}
