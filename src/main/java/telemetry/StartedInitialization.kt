/*
 * Pairs a diagnostic context with its initialize event ID and time.
 */
package telemetry

internal data class StartedInitialization(
    val context: DiagnosticContext,
    val initializeEventId: String,
    val initializedAtMs: Long
)
