/*
 * Holds a leave generation and the signal that joinAttempt waits on before it joins.
 */
package app.rtc

import kotlinx.coroutines.CompletableDeferred

internal class LeaveRequest(
    val generation: Long,
) {
    val resultSignal: CompletableDeferred<Unit> = CompletableDeferred()
}
