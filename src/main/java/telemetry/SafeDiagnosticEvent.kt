package telemetry

import cn.zalterio.opensdk.ModeValue

/**
 * Only name is required. Defaults are Info, Diagnostic role and not metric-eligible, and null
 * means absent. TelemetryLogger prints only some fields: mode, count and the latency fields are
 * never logged.
 */
internal data class SafeDiagnosticEvent(
    val name: EventName,
    val level: Severity = Severity.Info,
    val phase: EventPhase? = null,
    val result: EventResult? = null,
    val eventRole: EventRole = EventRole.Diagnostic,
    val metricEligible: Boolean = false,
    val operationId: String? = null,
    val durationMs: Long? = null,
    val errorCode: String? = null,
    val api: String? = null,
    val requestId: String? = null,
    val httpStatus: Int? = null,
    val reasonClass: ReasonClass? = null,
    val mode: ModeValue? = null,
    val stage: EventStage? = null,
    val action: EventAction? = null,
    val stateFrom: String? = null,
    val stateTo: String? = null,
    val ret: Int? = null,
    val retriable: Boolean? = null,
    val fatal: Boolean? = null,
    val rootCauseId: String? = null,
    val rtcGeneration: Long? = null,
    val bytes: Int? = null,
    val queueDelayMs: Long? = null,
    val averageLatencyMs: Long? = null,
    val trackKind: TrackKind? = null,
    val available: Boolean? = null,
    val count: Int? = null
)
