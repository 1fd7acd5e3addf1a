package app.travel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls status for one encrypted travel id while the scope is active and the travel is current.
 */
internal class PollLoopTask(
    private val scope: CoroutineScope,
    private val client: TravelClient,
    private val travelId: String,
) {
    suspend fun run() {
        while (scope.isActive) {
            val activeTravel = client.activeTravel
            // Stops once a different travel is active, so a stale loop never polls an old id.
            if (activeTravel?.encryptedTravelId != travelId) return
            // While an operation is pending, each poll spends one of fastPollsLeft at 500 ms,
            // then polling falls back to 1000 ms.
            val delayMs = if (client.pendingOperation != null && client.fastPollsLeft > 0) {
                client.fastPollsLeft -= 1
                500L
            } else {
                1000L
            }
            delay(delayMs)
            client.pollStatus(travelId, pollReason = "poll")
        }
    }
}
