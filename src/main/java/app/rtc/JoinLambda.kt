package app.rtc

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.selects.select

internal suspend inline fun joinAttempt(
    request: LeaveRequest?,
    engine: ConnectionGuard,
    onJoined: () -> Unit,
    attempt: RtcAttempt,
): Boolean {
    // Proceeds once either the request resolves or the attempt is closed.
    request?.let { completedRequest ->
        select<Unit> {
            completedRequest.resultSignal.onAwait { Unit }
            attempt.closedSignal.onAwait { Unit }
        }
    }
    // Check and write under one lock, so a superseded attempt cannot set pendingJoinGeneration.
    synchronized(engine.lock) {
        if (!engine.isCurrent(attempt)) {
            throw CancellationException("RTC attempt was disconnected.")
        }
        engine.pendingJoinGeneration = attempt.rtcGeneration
    }
    onJoined()
    attempt.joinSignal.await()
    return true
}
