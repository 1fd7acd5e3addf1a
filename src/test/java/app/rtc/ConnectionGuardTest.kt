/*
 * Tests ConnectionGuard under the virtual clock of runTest. Each test opens an attempt with
 * startAttempt, then runs setup through runWithinTimeout or waits through awaitAttemptResult. It
 * completes the attempt's joinSignal, firstFrameSignal or errorSignal by hand to pick the outcome.
 * After each step it checks the guard's shared state: generation, the unconfirmed flag and
 * activeLeave. A new attempt is refused while the engine is unconfirmed, and only a confirm for
 * the current generation clears that flag.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package app.rtc

import cn.zalterio.opensdk.SDKError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The RTC connection guard: join, timeouts, stale attempts and generations, leave; virtual time.
 * Robolectric only because kotlinx.coroutines probes android.os.Build: outside the sandbox that
 * fails and breaks every later Robolectric class in the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionGuardTest {
    /**
     * JUnit builds a new test instance per method, so each test starts from a fresh guard with no
     * attempt, leave or unconfirmed flag.
     */
    private val guard = ConnectionGuard()

    @Test
    fun joinWithinTimeoutClaimsTheEngine() = runTest {
        val attempt = guard.startAttempt(isRecovery = false, rtcGeneration = 7L)
        var setups = 0
        // The setup block completes joinSignal itself, so the wait ends without virtual time
        // passing and returns true; the 1_000 ms timeout never fires.
        assertTrue(guard.runWithinTimeout(attempt, 1_000) { setups++; attempt.joinSignal.complete(Unit) })
        assertEquals(1, setups)
        // The pending join takes the rtcGeneration given to startAttempt, here 7.
        assertEquals(7L, guard.pendingJoinGeneration)
        assertFalse(guard.isUnconfirmed())
    }

    @Test
    fun timeoutOrFailureLeavesEngineUnconfirmedUntilConfirmed() = runTest {
        val first = guard.startAttempt(false, 1)
        // The empty setup never completes joinSignal, so after 100 ms of virtual time the call
        // returns false and marks the engine unconfirmed.
        assertFalse(guard.runWithinTimeout(first, 100) {})
        assertTrue(guard.isUnconfirmed())
        // While the engine is unconfirmed, starting another attempt throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { guard.startAttempt(false, 2) }
        // A confirm for a generation other than the current one is ignored and leaves the flag
        // set.
        guard.confirm(guard.generation + 1)
        assertTrue(guard.isUnconfirmed())
        guard.confirm(guard.generation)
        val second = guard.startAttempt(false, 2)
        // A setup that throws passes its SDKError out unchanged, and the engine is again left
        // unconfirmed.
        val failure = runCatching { guard.runWithinTimeout(second, 100) { throw SDKError(105001) } }
        assertEquals(105001, (failure.exceptionOrNull() as SDKError).code)
        assertTrue(guard.isUnconfirmed())
    }

    @Test
    fun firstFrameWaitTimesOutExceptForRecovery() = runTest {
        val framed = guard.startAttempt(false, 1)
        framed.firstFrameSignal.complete(Unit)
        assertTrue(guard.awaitAttemptResult(framed, 100))
        // A non-recovery attempt with no signal times out after 100 ms and yields false.
        assertFalse(guard.awaitAttemptResult(guard.startAttempt(false, 2), 100))
        val recovery = guard.startAttempt(true, 3)
        val wait = async { guard.awaitAttemptResult(recovery, 100) }
        // For a recovery attempt the timeout does not apply: after 1_000 ms of virtual time the
        // wait is still pending and ends only on a signal.
        advanceTimeBy(1_000)
        assertFalse(wait.isCompleted)
        recovery.firstFrameSignal.complete(Unit)
        assertTrue(wait.await())
        val failed = guard.startAttempt(true, 4)
        // An errorSignal ends even a recovery wait, with false.
        failed.errorSignal.complete(Unit)
        assertFalse(guard.awaitAttemptResult(failed, 100))
    }

    @Test
    fun staleAttemptsAndGenerationsAreIgnored() = runTest {
        val old = guard.startAttempt(false, 1)
        val current = guard.startAttempt(false, 2)
        // Starting a second attempt closes the first.
        assertTrue(old.closed)
        var setups = 0
        // A closed attempt makes both calls throw CancellationException without running setup and
        // without marking the engine unconfirmed.
        assertTrue(runCatching { guard.runWithinTimeout(old, 100) { setups++ } }.exceptionOrNull() is CancellationException)
        assertTrue(runCatching { guard.awaitAttemptResult(old, 100) }.exceptionOrNull() is CancellationException)
        assertEquals(0, setups)
        assertFalse(guard.isUnconfirmed())
        assertTrue(guard.isCurrent(current))
        // RtcSessionManager.release bumps the generation: the current attempt and late results of
        // the old generation no longer count.
        val oldGeneration = guard.generation++
        assertFalse(guard.isCurrent(current))
        // markUnconfirmed for a generation that is no longer current is dropped.
        guard.markUnconfirmed(oldGeneration)
        assertFalse(guard.isUnconfirmed())
    }

    @Test
    fun joinWaitsForThePendingLeave() = runTest {
        // As RtcSessionManager.disconnect issues it while a join is pending.
        guard.activeLeave = LeaveRequest(guard.generation)
        val attempt = guard.startAttempt(false, 1)
        var setups = 0
        val join = async { guard.runWithinTimeout(attempt, 1_000) { setups++; attempt.joinSignal.complete(Unit) } }
        // runCurrent runs the join up to its suspension; setup has not run, because the join waits
        // for the leave to finish.
        runCurrent()
        assertEquals(0, setups)
        // A leave result of 0 counts as success: the join goes on, runs its setup once and clears
        // activeLeave.
        guard.completeLeave(0)
        assertTrue(join.await())
        assertEquals(1, setups)
        assertNull(guard.activeLeave)
    }

    @Test
    fun failedLeaveFailsTheNextJoinAndUnconfirms() = runTest {
        guard.activeLeave = LeaveRequest(guard.generation)
        val attempt = guard.startAttempt(false, 1)
        val join = async { runCatching { guard.runWithinTimeout(attempt, 1_000) {} } }
        runCurrent()
        // A nonzero leave result such as -5 fails the waiting join with SDKError 105001 and leaves
        // the engine unconfirmed.
        guard.completeLeave(-5)
        assertEquals(105001, (join.await().exceptionOrNull() as SDKError).code)
        assertTrue(guard.isUnconfirmed())
    }
}
