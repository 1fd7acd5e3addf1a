/*
 * Waits until the deadline, measured from startedAt, then enqueues a Flush carrying its token; a
 * past deadline means no wait.
 */
package telemetry2

import kotlinx.coroutines.delay

internal class DelayedEmit(
    val pipeline: EventPipeline,
    val deadline: Long,
    val startedAt: Long,
    val token: Long,
) {
    suspend fun run() {
        delay((deadline - startedAt).coerceAtLeast(0))
        pipeline.enqueueInternal(Flush(token))
    }
}
