package telemetry2

import kotlinx.coroutines.CoroutineScope

import telemetry.transport.PermanentFailureStatus
import telemetry.transport.TelemetryResponse
import telemetry.transport.UploadCall

private class ExecuteCallLambda(
    private val call: UploadCall,
    private val owner: EventPipeline,
    private val generation: Long,
    private val callId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val status: TelemetryResponse = try {
            call.execute()
        } catch (e: Exception) {
            PermanentFailureStatus.Instance
        }
        // Clears the retry slot only if it still holds this call.
        owner.inFlightRetry.compareAndSet(call, null)
        owner.enqueueInternal(CallFinished(generation, callId, status))
    }
}
