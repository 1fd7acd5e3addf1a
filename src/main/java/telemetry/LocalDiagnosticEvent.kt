/*
 * Pairs a safe diagnostic event with its id, time and context.
 */
package telemetry

internal data class LocalDiagnosticEvent(
    val eventId: String,
    val timestampMs: Long,
    val context: DiagnosticContext,
    val event: SafeDiagnosticEvent
)
