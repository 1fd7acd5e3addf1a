package telemetry2

import telemetry.transport.TelemetryResponse

/**
 * Posts an upload's answer together with the generation and the call it belongs to.
 */
internal data class CallFinished(
    val generation: Long,
    val callId: String,
    val status: TelemetryResponse,
) : DispatchMessage
