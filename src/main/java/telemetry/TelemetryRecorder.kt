/*
 * Gates, builds and fans out diagnostic events to two destinations: a local projector that filters
 * by severity, and a telemetry sink that is either enabled or not. recordEvent first checks
 * whether either destination could take anything. It then builds the event lazily, reads the
 * session's current context, assigns an id and timestamp, and dispatches. Calls into the
 * projector, sink, event builder and ticket provider are wrapped in runCatching, so failures there
 * yield a null id or a skipped destination instead of an exception. The session is built with the
 * same sink, wall clock and id generator.
 */
package telemetry

import android.os.SystemClock
import java.util.UUID

internal class TelemetryRecorder(
    private val localProjector: EventSink = TelemetryLogger,
    private val telemetrySink: EventLogger = NoOpTelemetryRecorder,
) {
    // Timestamps
    private val wallClockMs: () -> Long = System::currentTimeMillis
    /**
     * Exposed as a plain field so EventReporter can subtract its start time from this clock's
     * current value.
     */
    @JvmField
    val monotonicClock: () -> Long = SystemClock::elapsedRealtime

    /** The monotonic clock's time, for durations. */
    fun monotonicTimeMillis(): Long = monotonicClock()

    // ID Generator
    private val idGenerator: () -> String = { UUID.randomUUID().toString() }

    // Action that flushes the telemetry sink
    fun flushAction(): () -> Unit = { runCatching { telemetrySink.flush() } }

    // Internal SDK Telemetry Session
    val session = TelemetrySession(
        telemetrySink = telemetrySink,
        wallClockMs = wallClockMs,
        idGenerator = idGenerator,
    )

    /**
     * This cheap pre-check runs before the event is built. It passes if the sink is enabled or the
     * projector accepts Error level; the event's own level is checked later in record.
     */
    private fun shouldRecord(): Boolean {
        return isSinkEnabled() || runCatching { localProjector.isAccepted(Severity.Error) }.getOrDefault(false)
    }

    fun generateId(): String? {
        return runCatching { idGenerator() }.getOrNull()
    }

    fun recordEvent(
        startMs: Long? = null,
        ticketProvider: (() -> SlsTicketHolder?)? = null,
        event: () -> SafeDiagnosticEvent
    ): String? {
        // Skip when neither the telemetry sink nor the local projector takes events
        if (!shouldRecord()) return null

        // Any exception escaping record turns the result into null.
        return runCatching { record(startMs, ticketProvider, event) }.getOrNull()
    }

    private fun record(
        timestampMs: Long?,
        ticketProvider: (() -> SlsTicketHolder?)?,
        event: () -> SafeDiagnosticEvent
    ): String? {
        // A throwing builder, or no current context because begin has not run, means nothing is
        // recorded and null is returned.
        val payload = runCatching { event() }.getOrNull()
        val context = session.currentState

        if (payload != null && context != null) {
            // The projector is asked again with the payload's real level, because the pre-check
            // only tried Error.
            val projectorAccepted = runCatching { localProjector.isAccepted(payload.level) }.getOrDefault(false)
            val sinkEnabled = isSinkEnabled()
            
            if (sinkEnabled || projectorAccepted) {
                val id = idGenerator()
                val timestamp = timestampMs ?: wallClockMs()
                
                // The ticket provider is invoked only when the sink is enabled, so private details
                // are never fetched for events that go only to the projector.
                val privateDetails = if (sinkEnabled) {
                    runCatching { ticketProvider?.invoke() }.getOrNull()
                } else {
                    null
                }

                // The same id and timestamp go to both destinations, and the returned id
                // identifies the event in either one.
                dispatch(id, timestamp, context, payload, privateDetails)
                return id
            }
        }
        return null
    }

    private fun dispatch(
        eventId: String,
        timestampMs: Long,
        context: DiagnosticContext,
        event: SafeDiagnosticEvent,
        privateDetails: SlsTicketHolder?
    ) {
        // Log via local projector
        if (runCatching { localProjector.isAccepted(event.level) }.getOrDefault(false)) {
            runCatching {
                localProjector.accept(
                    LocalDiagnosticEvent(
                        eventId = eventId,
                        timestampMs = timestampMs,
                        context = context,
                        event = event
                    )
                )
            }
        }

        // Log via telemetry sink
        if (isSinkEnabled()) {
            runCatching {
                telemetrySink.record(
                    TelemetryDiagnosticEvent(
                        eventId = eventId,
                        timestampEpochMs = timestampMs,
                        context = context,
                        event = event,
                        internal = privateDetails
                    )
                )
            }
        }
    }

    /**
     * A sink whose isEnabled throws counts as disabled.
     */
    private fun isSinkEnabled(): Boolean = runCatching { telemetrySink.isEnabled }.getOrDefault(false)

    /** Records the event built by [event] with the current time and no private details. */
    fun record(event: () -> SafeDiagnosticEvent): String? = recordEvent(event = event)
}

internal typealias DiagnosticRecorder = TelemetryRecorder
