/*
 * Waits delayMs, then sends a clear command for whichever travel is active at that moment. If no
 * travel is active, nothing is sent.
 */
package app.travel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedClearLambda(
    private val delayMs: Long,
    private val session: TravelClient
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    delay(delayMs)
    session.activeTravel?.encryptedTravelId?.let { travelId ->
      session.sendClearCommand(travelId)
    }
  }
}
