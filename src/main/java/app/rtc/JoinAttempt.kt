/*
 * Waits for a prior leave request to finish or for this attempt to close. It then records the
 * attempt's rtcGeneration as the pending join, starts the join, and suspends until joinSignal
 * completes.
 */
package app.rtc

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.selects.select

internal suspend inline fun joinAttempt(
    request: LeaveRequest?,
    guard: ConnectionGuard,
    startJoin: () -> Unit,
    attempt: RtcAttempt,
): Boolean {
    request?.let { completedRequest ->
        select<Unit> {
            completedRequest.resultSignal.onAwait { Unit }
            attempt.closedSignal.onAwait { Unit }
        }
    }
    // Check and write under one lock, so a superseded attempt cannot set pendingJoinGeneration.
    synchronized(guard.lock) {
        if (!guard.isCurrent(attempt)) {
            throw CancellationException("RTC attempt was disconnected.")
        }
        guard.pendingJoinGeneration = attempt.rtcGeneration
    }
    startJoin()
    // close() cancels joinSignal, so a closed attempt ends here with CancellationException.
    attempt.joinSignal.await()
    return true
}
