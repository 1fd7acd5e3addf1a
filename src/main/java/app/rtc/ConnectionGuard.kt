/*
 * Tracks the native RTC join attempt, a generation counter, the pending leave request and an
 * unconfirmed-engine flag, all under one lock. startAttempt refuses to start while the engine is
 * unconfirmed, installs the new attempt and closes the one it replaces. runWithinTimeout and
 * awaitAttemptResult run the join and the result wait. On cancellation they close the attempt; on
 * timeout, a false result or any other failure, runWithinTimeout marks that generation
 * unconfirmed. Leave results come in through completeLeave. confirm clears the flag only for the
 * matching generation.
 */
package app.rtc

import cn.zalterio.opensdk.SDKError
import java.io.Serializable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 按 attempt 隔离原生 RTC 加入流程。超时或普通失败时把引擎标记为未确认；
 * 取消时关闭当前 attempt。引擎未确认时必须先重置，才允许开始下一次连接。
 */
internal class ConnectionGuard {
    /**
     * Every read and write of the fields below in this class happens inside synchronized(lock).
     */
    val lock = Any()
    /**
     * Calls that carry a generation act only when it equals this value, so calls from an older
     * generation are ignored.
     */
    var generation = 0L
    var currentAttempt: RtcAttempt? = null
    var pendingJoinGeneration: Long? = null
    var activeLeave: LeaveRequest? = null
    var unconfirmed = false

    fun isUnconfirmed(): Boolean = synchronized(lock) { unconfirmed }

    fun startAttempt(isRecovery: Boolean, rtcGeneration: Long): RtcAttempt {
        val previous: RtcAttempt?
        val attempt = synchronized(lock) {
            // check throws IllegalStateException, so confirm must clear the flag before any new
            // attempt can start.
            check(!unconfirmed) {
                "An unconfirmed native engine must be reset before connecting."
            }
            // The replaced attempt is captured here and closed only after the lock is released, so
            // its close() never runs while the lock is held.
            previous = currentAttempt
            RtcAttempt(
                generation = generation,
                isRecovery = isRecovery,
                rtcGeneration = rtcGeneration
            ).also {
                currentAttempt = it
            }
        }
        // 上一次 attempt 在锁外关闭
        previous?.close()
        return attempt
    }

    /**
     * The attempt must be the installed instance by identity, so an attempt that has been replaced
     * fails even when its generation still matches.
     */
    fun isCurrent(attempt: RtcAttempt): Boolean = synchronized(lock) {
        currentAttempt === attempt &&
            attempt.generation == generation &&
            !attempt.closed
    }

    suspend fun awaitAttemptResult(attempt: RtcAttempt, timeoutMillis: Long): Boolean {
        return try {
            // A stale attempt is turned into a cancellation, so the catch below closes it the same
            // way as any other cancellation.
            if (!isCurrent(attempt)) {
                throw CancellationException("RTC attempt was disconnected.")
            }
            coroutineScope {
                awaitFirstFrame(
                    attempt = attempt,
                    timeoutMillis = timeoutMillis
                )
            }
        } catch (e: CancellationException) {
            // The exception is rethrown after closing so that coroutine cancellation keeps
            // propagating.
            attempt.close()
            throw e
        }
    }

    /**
     * 在超时内运行连接流程。超时、结果为否或普通失败时把引擎标记为未确认；
     * 取消时关闭 attempt。
     */
    suspend fun runWithinTimeout(
        attempt: RtcAttempt,
        timeoutMillis: Long,
        block: () -> Unit
    ): Boolean {
        // The leave is read once under the lock, and `joinAttempt` keeps this value even if `activeLeave`
        // changes later.
        val previousLeave = synchronized(lock) { activeLeave }
        try {
            // A timeout gives null, and == true maps both null and false to false, so a timeout
            // leads to markUnconfirmed.
            val result = withTimeoutOrNull(timeoutMillis) {
                joinAttempt(
                    request = previousLeave,
                    guard = this@ConnectionGuard,
                    startJoin = block,
                    attempt = attempt
                )
            } == true
            if (!result) {
                markUnconfirmed(attempt.generation)
            }
            return result
        } catch (e: CancellationException) {
            attempt.close()
            throw e
        } catch (e: Throwable) {
            // Any other failure leaves the engine state unknown, so it is marked unconfirmed
            // before the rethrow.
            markUnconfirmed(attempt.generation)
            throw e
        }
    }

    fun completeLeaveWithError(leave: LeaveRequest, cause: Serializable) {
        val shouldComplete = synchronized(lock) {
            // A leave that is no longer active, or that belongs to an older generation, is ignored
            // and does not set unconfirmed.
            val active = activeLeave === leave && leave.generation == generation
            if (active) {
                unconfirmed = true
            }
            active
        }
        if (shouldComplete) {
            leave.resultSignal.completeExceptionally(SDKError(105001, cause))
        }
    }

    fun completeLeaveWithCode(leave: LeaveRequest, code: Int) {
        completeLeaveWithError(leave, code)
    }

    /**
     * The engine's leave result completes the active leave of the current generation, whatever
     * attempt issued it, so the next join does not wait for it.
     */
    fun completeLeave(code: Int) {
        // A nonzero code passes on the active leave whatever its generation, and
        // completeLeaveWithError then applies the generation check; activeLeave stays set on this
        // path.
        if (code != 0) {
            synchronized(lock) { activeLeave }?.let { completeLeaveWithCode(it, code) }
            return
        }
        val leave = synchronized(lock) {
            // On success, activeLeave is cleared only for the current generation, and its signal
            // is completed outside the lock.
            activeLeave?.takeIf { it.generation == generation }?.also { activeLeave = null }
        }
        leave?.resultSignal?.complete(Unit)
    }

    fun confirm(expectedGeneration: Long) {
        synchronized(lock) {
            if (expectedGeneration == generation) {
                unconfirmed = false
            }
        }
    }

    fun markUnconfirmed(expectedGeneration: Long) {
        synchronized(lock) {
            if (expectedGeneration == generation) {
                unconfirmed = true
            }
        }
    }
}
