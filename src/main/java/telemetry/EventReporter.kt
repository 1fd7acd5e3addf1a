/*
 * Builds one primary diagnostic event per report call and passes it to the shared
 * TelemetryRecorder, which decides whether and where it is recorded. Each reporter is fixed to one
 * event name, correlation id and start time, so every report from it shares that correlation id
 * and measures its duration from the same start.
 */
package telemetry

import cn.zalterio.opensdk.SDKError

internal class EventReporter(
    private val recorder: TelemetryRecorder,
    private val name: EventName,
    private val correlationId: String?,
    private val startedAtMs: Long,
) {
    fun report(
        phase: Category,
        result: Detail? = null,
        error: Throwable? = null,
        ticketProvider: (() -> SlsTicketHolder?)? = null,
        modeHint: String? = null,
    ) {
        // The mode is applied to the session before the event is built, so the context the
        // recorder reads afterwards already carries it; a failing setMode is swallowed and
        // reporting continues.
        modeHint?.let { mode -> runCatching { recorder.session.setMode(mode) } }
        // Only an SDKError yields errorCode and failureType; any other throwable still raises
        // severity to Warn but leaves both fields null.
        val sdkError = error as? SDKError
        recorder.recordEvent(ticketProvider = ticketProvider) {
            // Only two pairs are marked measurable: Initialize with Completed, and TravelStart
            // with Confirmed.
            SafeDiagnosticEvent(
                name = name,
                severity = if (error == null) Severity.Info else Severity.Warn,
                category = phase,
                outcome = result,
                eventRole = EventRole.Primary,
                measurable = (name == EventName.Initialize && phase == Category.Completed) ||
                    (name == EventName.TravelStart && phase == Category.Confirmed),
                correlationId = correlationId,
                durationMs = if (phase == Category.Pending) {
                    // Pending events carry no duration. Otherwise, a clock of 5000 and a start of
                    // 4200 give 800, and a clock behind the start gives 0 rather than a negative
                    // value.
                    null
                } else {
                    (recorder.monotonicClock() - startedAtMs).coerceAtLeast(0)
                },
                errorCode = sdkError?.code?.toString(),
                failureType = sdkError?.let(SdkUtils::mapErrorType),
            )
        }
    }
}
