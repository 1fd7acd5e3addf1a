/*
 * Runs one upload call and enqueues its outcome, tagged with the auth generation it started under;
 * any exception becomes the permanent-failure result.
 */
package telemetry2

import telemetry.transport.PermanentFailureResult
import telemetry.transport.UploadCall
import telemetry.transport.UploadResult

internal class CallExecutor(
    val call: UploadCall<UploadResult>,
    val pipeline: EventPipeline,
    val authGeneration: Long,
) {
    suspend fun run() {
        val result: UploadResult = try {
            call.execute()
        } catch (error: Exception) {
            PermanentFailureResult.instance
        }
        // This clears the in-flight slot only if it still holds this call, so a newer call stored
        // there meanwhile is kept.
        pipeline.inFlightCredentialCall.compareAndSet(call, null)
        pipeline.enqueueInternal(AuthCompleted(authGeneration, result))
    }
}
