package telemetry

/**
 * Telemetry diagnostic item with its context and optional internal payload.
 *
 * Behavior summary:
 * - Keeps [eventId] as the event identity.
 * - [toString] shows only the event id, the event name and whether an internal payload is present.
 */
internal class TelemetryDiagnosticEvent(
    val eventId: String,
    val timestampEpochMs: Long,
    val context: DiagnosticContext,
    val event: SafeDiagnosticEvent,
    val internal: SlsTicketHolder? = null
) {
    /**
     * Context, timestamp and payload contents are left out. As a plain class, equality is by
     * reference, not eventId.
     */
    override fun toString(): String {
        return "TelemetryDiagnosticEvent(eventId=$eventId,event=${event.name.value}," +
            "private=${internal != null})"
    }
}
