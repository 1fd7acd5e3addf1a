/*
 * Coroutine body that only hands control to the owner's worker loop.
 */
package telemetry2

import kotlinx.coroutines.CoroutineScope

internal class RunWorkerLambda(
    private val owner: EventPipeline,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        owner.runWorker()
    }
}
