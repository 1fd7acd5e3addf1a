/*
 * Carries one connection attempt's generations, flags and one-shot signals that joinAttempt and
 * awaitFirstFrame wait on. The conflated eventChannel merges events sent before a receive into one
 * wake-up.
 */
package app.rtc

import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

internal class RtcAttempt(
    val rtcGeneration: Long,
    val generation: Long,
    val isRecovery: Boolean,
) {
    val joinSignal: CompletableDeferred<Unit> = CompletableDeferred()
    val firstFrameSignal: CompletableDeferred<Unit> = CompletableDeferred()
    val errorSignal: CompletableDeferred<Unit> = CompletableDeferred()
    val eventChannel: Channel<Unit> = Channel(Channel.CONFLATED)
    @Volatile
    var recovering: Boolean = false
    var stopReported: Boolean = false
    val closedSignal: CompletableDeferred<Unit> = CompletableDeferred()
    @Volatile
    var closed: Boolean = false

    /**
     * Sets closed first, then cancels every signal and closes eventChannel, so suspended waiters
     * fail instead of hanging.
     */
    fun close() {
        closed = true
        joinSignal.cancel()
        firstFrameSignal.cancel()
        errorSignal.cancel()
        eventChannel.close()
        closedSignal.cancel()
    }
}
