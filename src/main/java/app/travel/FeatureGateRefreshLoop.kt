package app.travel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

internal class FeatureGateRefreshLoop(
    private val owner: TravelClient
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Waits until the next poll is due, then runs one fetch under the session lock.
        while (scope.isActive) {
            // Remaining wait: nextPollMs 5000 with 3000 elapsed since fetchStartedAt gives 2000;
            // zero or below fetches at once.
            val delayMs = owner.nextPollMs - (owner.clock() - owner.fetchStartedAt)
            if (delayMs > 0) {
                delay(delayMs)
                continue
            }
            owner.sessionMutex.withLock {
                owner.fetchFeatureGateOnce()
            }
        }
    }
}
