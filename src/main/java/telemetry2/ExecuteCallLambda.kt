/*
 * Runs one upload call off the pipeline and reports its outcome to the owner as a CallFinished
 * message with the call's generation and id. Any exception from execute becomes the
 * permanent-failure status, so a finish message is still posted. The upload slot is cleared before
 * that message is queued.
 */
package telemetry2

import kotlinx.coroutines.CoroutineScope

import telemetry.transport.PermanentFailureStatus
import telemetry.transport.TelemetryResponse
import telemetry.transport.UploadCall

internal class ExecuteCallLambda(
    private val call: UploadCall<TelemetryResponse>,
    private val owner: EventPipeline,
    private val generation: Long,
    private val callId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val status: TelemetryResponse = try {
            call.execute()
        } catch (e: Exception) {
            PermanentFailureStatus.instance
        }
        // Clears the upload slot only if it still holds this call.
        owner.inFlightUploadCall.compareAndSet(call, null)
        owner.enqueueInternal(CallFinished(generation, callId, status))
    }
}
