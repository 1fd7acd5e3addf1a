package app.rtc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

internal suspend inline fun CoroutineScope.awaitFirstFrame(
    timeoutMillis: Long,
    attempt: RtcAttempt,
): Boolean {
    val timeout = async { delay(timeoutMillis) }
    try {
        while (true) {
            val joined = select<Boolean?> {
                if (attempt.isRecovery) {
                    attempt.errorSignal.onAwait { false }
                }
                attempt.firstFrameSignal.onAwait { true }
                // An event only re-runs the select, so a changed recovering flag is picked up.
                attempt.eventChannel.onReceive {
                    null
                }
                // Recovery attempts and recovering ones never time out here.
                if (!attempt.isRecovery && !attempt.recovering) {
                    timeout.onAwait { false }
                }
            }
            if (joined != null) {
                return joined
            }
        }
    } finally {
        // The timer is cancelled on every exit path.
        timeout.cancel()
    }
}
