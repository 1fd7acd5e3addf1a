package app.rtc

import kotlinx.coroutines.CompletableDeferred

internal class JoinRequest(
    val attemptId: Long,
) {
    /**
     * Awaited by joinAttempt before it claims the engine.
     */
    val resultSignal: CompletableDeferred<Unit> = CompletableDeferred()
}
