package telemetry2

import telemetry.TelemetryStartAttemptContext

/**
 * Dispatch message carrying a start-attempt context into the pipeline.
 */
internal data class StartAttempt(val context: TelemetryStartAttemptContext) : DispatchMessage
