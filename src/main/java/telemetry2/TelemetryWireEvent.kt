package telemetry2

import kotlinx.serialization.Serializable

/**
 * Only eventName, eventId, timestampMillis and initializationId lack defaults, so decoding fails
 * when any of them is absent. Every other field falls back to its default.
 */
@Serializable
data class TelemetryWireEvent(
    val eventName: EventName,
    val eventId: String,
    val timestampMillis: Long,
    val initializationId: String,

    val level: EventLevel = EventLevel.DEFAULT,
    val screenName: String? = null,
    val referrer: String? = null,
    val buildVersion: String? = null,
    val platform: String? = null,
    val eventRole: EventRole = EventRole.DEFAULT,
    val isInternal: Boolean = false,
    val locale: String? = null,
    val countryCode: String? = null,

    val sessionStart: Long? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,

    val sessionDuration: Long? = null,
    val networkType: String? = null,
    val carrier: String? = null,
    val batteryLevel: Long? = null,
    val screenWidth: String? = null,
    val screenHeight: String? = null,
    val screenDensity: String? = null,
    val orientation: String? = null,
    val memoryUsage: Long? = null,
    val isForeground: Boolean? = null,
    val isCharging: Boolean? = null,
    val experimentGroup: String? = null,
    val retryCount: Long? = null,
    val firstSeen: Long? = null,
    val lastSeen: Long? = null,
    val uptime: Long? = null,
    val correlationId: String? = null,
    val isSampled: Boolean? = null,

    val priority: DurabilityMode = DurabilityMode.P2,

    val privateFields: PrivateFields = PrivateFields(),

    val durationMillis: Long? = null,

    ) {
    // Private fields are kept out of the string form.
    override fun toString(): String =
        "TelemetryWireEvent(event=${eventName.wire},eventId=$eventId,private=[REDACTED])"
}
