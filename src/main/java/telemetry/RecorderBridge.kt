/*
 * Turns session lifecycle and command events into diagnostic records on a TelemetryRecorder.
 * openChannel binds the channel and emits context and state records; spans, transitions, commands
 * and errors follow; endSpan reports the session end once, then stopSession finishes the session
 * and close shuts the sink. The endReported flag lets only one end be reported per session and
 * tells stopSession whether to add an idle record; stopSession clears it and the repeated-command
 * state for the next session. Each record is built lazily in a lambda passed to recordEvent.
 */
package telemetry

import cn.zalterio.opensdk.AdventureCommand
import cn.zalterio.opensdk.SDKError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class RecorderBridge(
    private val recorder: TelemetryRecorder
) {
    /**
     * Set by the first endSpan that passes its checks, and cleared by stopSession.
     */
    private val endReported = AtomicBoolean(false)
    private val activeSpan = AtomicReference<EventReporter?>(null)
    /**
     * The last successful command seen, used to skip identical repeats.
     */
    private val lastCommand = AtomicReference<AdventureCommand?>(null)

    fun openChannel(channelId: String) {
        // If bindChannel throws or returns false, no records are written for this channel.
        if (!runCatching { recorder.session.bindChannel(channelId) }.getOrDefault(false)) return
        val startMs = recorder.session.currentState?.sourceInitializeTimestampMs
        recorder.recordEvent(startMs = startMs) { buildContextRecord() }
        recorder.recordEvent { buildStateRecord() }
    }

    /**
     * Any exception from bindRid is reported as false.
     */
    fun bindRid(requestId: String?): Boolean =
        runCatching { recorder.session.bindRid(requestId) }.getOrDefault(false)

    fun startSpan(name: EventName): EventReporter {
        val span = SdkUtils.startReporter(recorder, name)
        // An untracked span is still returned to the caller, but no SPAN event is reported for it.
        if (name != EventName.SPAN_UNTRACKED) span.report(Category.SPAN)
        if (name == EventName.SPAN_START) activeSpan.set(span)
        return span
    }

    fun recordTransition(from: String, to: String) {
        recorder.recordEvent { buildTransitionRecord(from, to) }
    }

    fun recordError(fatal: Boolean, error: SDKError, stage: EventStage) {
        recorder.recordEvent { buildErrorRecord(fatal, error, stage) }
    }

    fun recordCommand(command: AdventureCommand, elapsedMs: Int, error: SDKError?, stage: EventStage) {
        val success = error == null
        // Successful commands are only recorded when they carry some input and differ from the previous one.
        val failed = if (success) {
            // The command is stored even when it is then skipped for having no content, so for A,
            // then an empty command, then A, both As are recorded.
            val previousCommand = lastCommand.getAndSet(command)
            // A field counts as content unless it is blank or equals "None" in any letter case.
            val hasContent = listOf(command.translation, command.rotation, command.interaction)
                .any { it.isNotBlank() && !it.equals("None", ignoreCase = true) }
            if (!hasContent || command == previousCommand) return
            false
        } else {
            true
        }
        // Only failed commands get a fresh correlation id; successful ones carry none.
        val correlationId = if (failed) recorder.generateId() else null
        recorder.recordEvent { buildStageRecord(success, stage, error, correlationId, elapsedMs) }
    }

    fun endSpan(success: Boolean, span: EventReporter?) {
        // Checked before the flag, so a call made without a lifecycle id does not use up the
        // single end report.
        if (recorder.session.currentState?.travelLifecycleId == null) return
        if (!endReported.compareAndSet(false, true)) return
        val result = if (success) Detail.OK else Detail.FAILED
        // With a span, the end goes through it; without one, a standalone SESSION end record is
        // written.
        if (span != null) span.report(Category.END, result)
        else recorder.recordEvent { buildEndRecord(success, result) }
    }

    fun stopSession(force: Boolean) {
        if (recorder.session.currentState?.travelLifecycleId == null) return
        // Reads and clears the flag in one step, so the next session can report its own end.
        val endWasReported = endReported.getAndSet(false)
        // An idle record marks a session that stopped without an end report, unless the stop is
        // forced.
        if (!endWasReported && !force) recorder.recordEvent { buildIdleRecord() }
        // Errors from finish are discarded, so the per-session state below is reset anyway.
        runCatching { recorder.session.finish(endWasReported) }
        activeSpan.set(null)
        lastCommand.set(null)
    }

    fun close() {
        val session = recorder.session
        runCatching { session.telemetrySink.close() }
        // Cleared under the session's lock; afterwards endSpan and stopSession return early
        // because there is no current state.
        synchronized(session.lock) { session.currentState = null }
    }

    companion object {

        private fun buildStateRecord() = SafeDiagnosticEvent(
            name = EventName.STATE,
            phase = Category.STATE,
            result = Detail.OK,
            eventRole = EventRole.Primary
        )

        private fun buildContextRecord() = SafeDiagnosticEvent(
            name = EventName.CONTEXT,
            phase = Category.CONTEXT,
            eventRole = EventRole.Context,
            reportsReadinessMetric = false
        )

        private fun buildIdleRecord() = SafeDiagnosticEvent(
            name = EventName.SESSION,
            phase = Category.IDLE,
            result = Detail.NONE,
            reasonCode = DisconnectReason.NORMAL
        )

        private fun buildTransitionRecord(from: String, to: String) = SafeDiagnosticEvent(
            name = EventName.TRANSITION,
            phase = Category.STATE,
            result = Detail.OK,
            eventRole = EventRole.Primary,
            action = from,
            targetState = to
        )

        private fun buildEndRecord(success: Boolean, result: Detail) = SafeDiagnosticEvent(
            name = EventName.SESSION,
            level = if (success) Severity.Info else Severity.Error,
            phase = Category.END,
            result = result,
            eventRole = EventRole.Primary,
            reportsReadinessMetric = true
        )

        /**
         * Success gives STAGE_START with stage COMPLETE and status 0; failure gives STAGE_END with
         * the caller's stage, and the status is raw only when raw is an Int, so raw 404 gives 404
         * and a String raw gives null.
         */
        private fun buildStageRecord(
            success: Boolean, stage: EventStage, error: SDKError?,
            correlationId: String?, elapsedMs: Int
        ) = SafeDiagnosticEvent(
            name = if (success) EventName.STAGE_START else EventName.STAGE_END,
            level = if (success) Severity.Info else Severity.Warn,
            phase = if (success) Category.STATE else Category.ERROR,
            result = if (success) Detail.OK else Detail.FAILED,
            eventRole = EventRole.Primary,
            correlationId = correlationId,
            elapsedMs = elapsedMs,
            errorCode = error?.code?.toString(),
            reasonCode = error?.let { SdkUtils.mapErrorType(it) },
            stage = if (success) EventStage.COMPLETE else stage,
            statusCode = if (success) 0 else error?.raw as? Int
        )

        /**
         * A fatal error is recorded at Error severity, any other at Warn.
         */
        private fun buildErrorRecord(fatal: Boolean, error: SDKError, stage: EventStage) = SafeDiagnosticEvent(
            name = EventName.ERROR,
            level = if (fatal) Severity.Error else Severity.Warn,
            phase = Category.ERROR,
            result = Detail.FAILED,
            errorCode = error.code.toString(),
            reasonCode = SdkUtils.mapErrorType(error),
            stage = stage,
            fatal = fatal
        )
    }
}
