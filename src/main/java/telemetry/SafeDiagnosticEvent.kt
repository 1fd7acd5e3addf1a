/*
 * Describes one diagnostic event as an immutable set of fields, where name is the only required
 * value and most others stay null unless set. The primary constructor takes the canonical field
 * names. The secondary one takes the other names producers use and folds them into those fields,
 * so sinks such as TelemetryLogger read only the canonical fields. Equality and copy come from the
 * data class and cover the primary fields.
 */
package telemetry

import cn.zalterio.opensdk.ModeValue

/**
 * In the secondary constructor, synonyms for one field are merged with ?:, so the first non-null
 * in parameter order wins. For example, reason beats reasonCode, failureType and disconnectReason.
 * durationMs beats elapsedMs, which is widened to Long and beats latencyMs. Level falls back to
 * Info and eventRole to Diagnostic when all their synonyms are null. metricEligible is true if any
 * of the three flags is true. requireNotNull throws IllegalArgumentException when both name and
 * event are null. Fields with no secondary parameter, such as mode, bytes, retriable, count and
 * the EventAction field action, keep their defaults; the String action parameter fills stateFrom
 * ahead of previous.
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
) {
    /**
     * The names the producers pass; each value lands in the field above that means it. A name
     * from the list above still works here, so one call may mix both.
     */
    constructor(
        name: EventName? = null, event: EventName? = null,
        level: Severity? = null, severity: Severity? = null,
        phase: EventPhase? = null, category: Category? = null,
        result: EventResult? = null, outcome: Detail? = null, detail: Detail? = null, safetyLevel: Detail? = null,
        eventRole: EventRole? = null, role: EventRole? = null, tier: ChannelTier? = null,
        measurable: Boolean = false, firstInContext: Boolean = false, reportsReadinessMetric: Boolean = false,
        correlationId: String? = null,
        durationMs: Long? = null, elapsedMs: Int? = null, latencyMs: Long? = null,
        errorCode: String? = null, api: String? = null, requestId: String? = null,
        httpStatus: Int? = null,
        reason: ReasonClass? = null, reasonCode: ReasonClass? = null, failureType: ReasonClass? = null,
        disconnectReason: ReasonClass? = null,
        stage: EventStage? = null,
        action: String? = null, targetState: String? = null, previous: String? = null, rid: String? = null,
        statusCode: Int? = null, statusCodeValue: Int? = null,
        fatal: Boolean? = null,
        connectGeneration: Long? = null, trackKind: TrackKind? = null, receivedOutput: Boolean? = null,
    ) : this(
        name = requireNotNull(name ?: event),
        level = level ?: severity ?: Severity.Info,
        phase = phase ?: category,
        result = result ?: outcome ?: detail ?: safetyLevel,
        eventRole = eventRole ?: role ?: tier ?: EventRole.Diagnostic,
        metricEligible = measurable || firstInContext || reportsReadinessMetric,
        operationId = correlationId,
        durationMs = durationMs ?: elapsedMs?.toLong() ?: latencyMs,
        errorCode = errorCode,
        api = api,
        requestId = requestId,
        httpStatus = httpStatus,
        reasonClass = reason ?: reasonCode ?: failureType ?: disconnectReason,
        stage = stage,
        stateFrom = action ?: previous,
        stateTo = targetState ?: rid,
        ret = statusCode ?: statusCodeValue,
        fatal = fatal,
        rtcGeneration = connectGeneration,
        trackKind = trackKind,
        available = receivedOutput,
    )
}
