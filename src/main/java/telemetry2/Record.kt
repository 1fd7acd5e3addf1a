package telemetry2

import telemetry.TelemetryDiagnosticEvent

/**
 * Dispatch message pairing a diagnostic event with a runtime state.
 */
internal data class Record(
    val event: TelemetryDiagnosticEvent,
    val runtimeState: TelemetryRuntimeState,
) : DispatchMessage
