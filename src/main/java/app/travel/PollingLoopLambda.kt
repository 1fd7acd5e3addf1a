package app.travel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class PollingLoopLambda(
    private val owner: TravelClient,
    private val encryptedTravelId: String,
    private val pollReason: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Runs again while a recovery was queued during the previous poll and the travel is not ending.
        do {
            // Cleared before each poll so that only a recovery queued during this poll starts
            // another pass.
            owner.recoveryQueued = false
            owner.pollStatusOnce(encryptedTravelId, pollReason)
            val shouldContinue = scope.isActive &&
                owner.recoveryQueued &&
                !owner.ending
        } while (shouldContinue)
    }
}
