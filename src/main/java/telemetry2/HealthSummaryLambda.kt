/*
 * After the rest of a one-minute interval, queues a HealthSummary for the given generation. For
 * example, elapsedMillis of 15000 waits 45000 ms.
 */
package telemetry2

import kotlinx.coroutines.CoroutineScope

internal class HealthSummaryLambda(
    private val owner: EventPipeline,
    private val elapsedMillis: Long,
    private val generation: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Waits out the rest of the one-minute summary interval.
        owner.dependencies.delayScheduler.delay(60_000L - elapsedMillis)
        owner.enqueueInternal(HealthSummary(generation))
    }
}
