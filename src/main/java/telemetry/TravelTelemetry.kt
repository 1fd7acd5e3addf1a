/*
 * Records travel lifecycle markers to the diagnostic recorder, each stamped with the current
 * connectGeneration. First-report and completion events are guarded by compare-and-set flags, so
 * only the call that flips a flag from false to true records. Reason, kind and progress events
 * record on every call. The first-report builder also remembers the last travel lifecycle id seen
 * in the recorder's session, to mark whether a report is the first within that context.
 */
package telemetry

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Owns lifecycle markers, some emitted only once, that are written to the diagnostic recorder. */
internal class TravelTelemetry(private val recorder: DiagnosticRecorder) {
    /**
     * Read into every event when its builder runs; nothing here writes it.
     */
    val connectGeneration = AtomicLong()
    val firstReported = AtomicBoolean(false)
    /**
     * Travel lifecycle id last claimed by a first-report; it decides firstInContext.
     */
    private val lastContextId = AtomicReference<String?>(null)
    val completionReported = AtomicBoolean(false)

    fun reportOnce(requestLength: Int) {
        // Only the call that flips firstReported records, and requestLength travels in the event's
        // durationMs field.
        if (!firstReported.compareAndSet(false, true)) return
        recorder.record { buildFirstReportedEvent(this, requestLength) }
    }

    fun reportReason(reasonClass: DisconnectReason) {
        recorder.record { buildReasonEvent(this, reasonClass) }
    }

    fun reportCompletion() {
        // count stays null, so the Completed event carries no duration.
        val count: Int? = null
        if (!completionReported.compareAndSet(false, true)) return
        recorder.record { buildCompletedEvent(this, count) }
    }

    /**
     * updated is recorded as receivedOutput.
     */
    fun reportKind(kind: TrackKind, updated: Boolean) {
        recorder.record { buildKindEvent(this, kind, updated) }
    }

    fun reportIndex(index: Int) {
        recorder.record { buildProgressEvent(this, index) }
    }

    companion object {
        /**
         * The index is carried in durationMs, so index 3 becomes 3.
         */
        private fun buildProgressEvent(owner: TravelTelemetry, index: Int): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                EventName.Progress,
                category = Category.Normal,
                detail = Detail.Ok,
                durationMs = index.toLong(),
                connectGeneration = owner.connectGeneration.get()
            )

        private fun buildKindEvent(
            owner: TravelTelemetry,
            kind: TrackKind,
            updated: Boolean
        ): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                EventName.KindReported,
                category = Category.Normal,
                detail = Detail.Ok,
                connectGeneration = owner.connectGeneration.get(),
                trackKind = kind,
                receivedOutput = updated
            )

        private fun buildFirstReportedEvent(
            owner: TravelTelemetry,
            requestLength: Int
        ): SafeDiagnosticEvent {
            // True only for the call that first stores the current context id.
            val contextId = owner.recorder.session.currentState?.travelLifecycleId
            // A null context id leaves this false. The loop stops once lastContextId already holds the
            // id, so a racing call that loses the swap also reports false.
            var firstInContext = false
            if (contextId != null) {
                // With lastContextId "a" and session id "b", the swap stores "b" and gives true;
                // the next call with "b" skips the loop and gives false.
                while (!firstInContext && owner.lastContextId.get() != contextId) {
                    val current = owner.lastContextId.get()
                    firstInContext = owner.lastContextId.compareAndSet(current, contextId)
                }
            }
            return SafeDiagnosticEvent(
                EventName.FirstReported,
                category = Category.Normal,
                detail = Detail.Ok,
                tier = ChannelTier.Primary,
                firstInContext = firstInContext,
                durationMs = requestLength.toLong(),
                connectGeneration = owner.connectGeneration.get()
            )
        }

        /**
         * Warn severity, yet Normal category and Ok detail, with the reason carried alongside.
         */
        private fun buildReasonEvent(
            owner: TravelTelemetry,
            reasonClass: DisconnectReason
        ): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                EventName.Warning,
                severity = Severity.Warn,
                category = Category.Normal,
                detail = Detail.Ok,
                reason = reasonClass,
                connectGeneration = owner.connectGeneration.get()
            )

        /**
         * Fixed to TrackKind.Output with receivedOutput true, whatever the caller.
         */
        private fun buildCompletedEvent(
            owner: TravelTelemetry,
            counter: Int?
        ): SafeDiagnosticEvent =
            SafeDiagnosticEvent(
                EventName.Completed,
                category = Category.Normal,
                detail = Detail.Ok,
                durationMs = counter?.toLong(),
                connectGeneration = owner.connectGeneration.get(),
                trackKind = TrackKind.Output,
                receivedOutput = true
            )
    }
}
