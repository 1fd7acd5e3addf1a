/*
 * After timeoutSec seconds, auto-ends the travel for having no stream. This only happens if the
 * same travel is still active, not ending, in normal pause phase and not streaming.
 */
package app.travel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class NoStreamTimeoutLambda(
    private val timeoutSec: Int,
    private val session: TravelClient,
    private val travelId: String
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // For example, a timeoutSec of 30 waits 30,000 ms.
    delay(timeoutSec.toLong() * 1_000L)
    if (session.ending) return
    if (session.activeTravel?.encryptedTravelId != travelId) return
    if (session.pausePhase != PausePhase.Normal) return
    if (session.streaming) return
    session.autoEndNoStream(travelId)
  }
}
