/*
 * Defines one telemetry event in its wire shape, serialized by a custom serializer instead of
 * generated code. Only name, id, timestamp and initialization id must be given; every other field
 * has a default, mostly null. Private fields live in a separate holder with an optional expiry
 * time, and toString leaves them out.
 */
package telemetry2

import kotlinx.serialization.Serializable
import telemetry.EventName
import telemetry.EventRole

@Serializable(with = TelemetryWireEventSerializer::class)
data class TelemetryWireEvent(
    val eventName: EventName,
    val eventId: String,
    @JvmField val timestampMillis: Long,
    val initializationId: String,

    val level: EventLevel = EventLevel.DEFAULT,
    val travelLifecycleId: String? = null,
    val startAttemptId: String? = null,
    val operationId: String? = null,
    val sourceInitializeEventId: String? = null,
    val eventRole: EventRole = EventRole.DEFAULT,
    val metricEligible: Boolean = false,
    val phase: String? = null,
    val result: String? = null,

    val durationMillis: Long? = null,
    val errorCode: String? = null,
    val api: String? = null,
    val requestId: String? = null,

    val httpStatus: Long? = null,
    val reasonClass: String? = null,
    val mode: String? = null,
    val count: Long? = null,
    val stage: String? = null,
    val action: String? = null,
    val stateFrom: String? = null,
    val stateTo: String? = null,
    val ret: Long? = null,
    val retriable: Boolean? = null,
    val fatal: Boolean? = null,
    val rootCauseId: String? = null,
    val rtcGeneration: Long? = null,
    val bytes: Long? = null,
    val queueDelayMs: Long? = null,
    val avgLatencyMs: Long? = null,
    val trackKind: String? = null,
    val available: Boolean? = null,

    @JvmField val priority: DurabilityMode = DurabilityMode.P2,

    val privateFields: PrivateFields = PrivateFields(),

    val privateFieldsExpireAtMs: Long? = null,

    ) {
    // Private fields are kept out of the string form.
    override fun toString(): String =
        "TelemetryWireEvent(event=${eventName.value},eventId=$eventId,private=[REDACTED])"
}
