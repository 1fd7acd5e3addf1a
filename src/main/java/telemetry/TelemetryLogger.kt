/*
 * Writes each diagnostic event to the SDK logger, tagged with the event name's value, and answers
 * per-severity acceptance through isAccepted. The message is a comma-separated key=value string
 * that buildMessage makes from the event's context and fields.
 */
package telemetry

import cn.zalterio.opensdk.LogLevel
import logging.ZalteRioLogger as SdkLogger

/**
 * Logger sink for diagnostic events.
 *
 * Behavior summary:
 * - Maps Info/Warn/Error to SDK log levels and writes through [SdkLogger].
 * - Builds the log message lazily, only when the logger asks for it.
 * - Accepts a level when it is enabled in the SDK logger or a log handler is installed.
 */
internal object TelemetryLogger : EventSink {
    override fun accept(event: LocalDiagnosticEvent) {
        val safeEvent = event.event
        // Each Severity maps to exactly one SDK call, and the event name's value is the first
        // argument in every branch.
        when (safeEvent.level) {
            Severity.Info -> SdkLogger.i(safeEvent.name.value, { buildMessage(event) })
            Severity.Warn -> SdkLogger.w(safeEvent.name.value, { buildMessage(event) })
            Severity.Error -> SdkLogger.e(safeEvent.name.value, { buildMessage(event) })
        }
    }

    override fun isAccepted(level: Severity): Boolean {
        val sdkLevel = when (level) {
            Severity.Info -> LogLevel.INFO
            Severity.Warn -> LogLevel.WARN
            Severity.Error -> LogLevel.ERROR
        }
        // A set handler makes every severity accepted, even one the SDK level setting disables.
        // With no handler, the answer is only isLevelEnabled for the mapped level; for example,
        // Warn checks LogLevel.WARN.
        return SdkLogger.isLevelEnabled(sdkLevel) || SdkLogger.handler != null
    }

    /**
     * Fields that are not appended here, such as operationId, fatal, mode and
     * sourceInitializeTimestampMs, never reach the log text.
     */
    private fun buildMessage(event: LocalDiagnosticEvent): String {
        // eventId, ts, initializationId and channelBound are always written. Each nullable field
        // after them is appended only when non-null, so a missing value leaves no key at all.
        // Typed values such as phase and reasonClass print their value property.
        return buildString {
            append("eventId=").append(event.eventId)
            append(", ts=").append(event.timestampMs)
            append(", initializationId=").append(event.context.initializationId)
            event.context.travelLifecycleId?.let { append(", travelLifecycleId=").append(it) }
            event.context.startAttemptId?.let { append(", startAttemptId=").append(it) }
            event.context.sourceInitializeEventId?.let { append(", sourceInitializeEventId=").append(it) }
            append(", channelBound=").append(event.context.channelBound)
            event.event.api?.let { append(", api=").append(it) }
            event.event.phase?.let { append(", phase=").append(it.value) }
            event.event.result?.let { append(", result=").append(it.value) }
            event.event.stage?.let { append(", stage=").append(it.value) }
            event.event.action?.let { append(", action=").append(it.value) }
            event.event.stateFrom?.let { append(", stateFrom=").append(it) }
            event.event.stateTo?.let { append(", stateTo=").append(it) }
            event.event.httpStatus?.let { append(", httpStatus=").append(it) }
            event.event.requestId?.let { append(", requestId=").append(it) }
            event.event.ret?.let { append(", ret=").append(it) }
            event.event.errorCode?.let { append(", errorCode=").append(it) }
            event.event.reasonClass?.let { append(", reasonClass=").append(it.value) }
            event.event.durationMs?.let { append(", durationMs=").append(it) }
            event.event.bytes?.let { append(", bytes=").append(it) }
            event.event.rtcGeneration?.let { append(", rtcGeneration=").append(it) }
            event.event.trackKind?.let { append(", trackKind=").append(it.value) }
            event.event.available?.let { append(", available=").append(it) }
        }
    }
}
