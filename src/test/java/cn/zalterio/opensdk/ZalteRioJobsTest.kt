/*
 * Runs each job of the ZalteRio facade end to end against StubServer and the engine from
 * AliRtcEngine.getInstance under Robolectric. setUp starts the stub, makes it accept TOKEN,
 * initializes the SDK, sets the token and registers a listener. The listener records statuses,
 * error codes and any callback that arrives off the main looper. SDK calls are launched on
 * Dispatchers.Main, so the test thread has to pump the paused main looper while network work runs
 * on other threads; await, idle and idleUntil do this with wall-clock deadlines. Each test then
 * checks the stub's travel state, the recorded API calls, the engine and the listener records.
 */
package cn.zalterio.opensdk

import android.os.Looper
import android.util.Log
import com.alivc.rtc.AliRtcAuthInfo
import com.alivc.rtc.AliRtcEngine
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.StubServer

/** One test per job of the facade, run as an app runs it, against the stub servers and RTC engine. */
@RunWith(RobolectricTestRunner::class)
class ZalteRioJobsTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Statuses in the order the shared listener received them.
     */
    private val statuses = mutableListOf<TravelStatusValue>()
    /**
     * SDKError codes delivered to onError, in order.
     */
    private val errors = mutableListOf<Int>()
    /**
     * Names of callbacks that arrived off the main looper; the tests expect this list to stay
     * empty.
     */
    private val offMain = mutableListOf<String>()
    private val listener = object : ZalteRioListener {
        override fun onStatusChanged(status: TravelStatusValue) { statuses += status; checkMain("status") }
        override fun onError(error: SDKError) { errors += error.code; checkMain("error") }
    }

    private fun checkMain(what: String) {
        // Compares the calling thread's looper with the main looper, which is how callbacks off
        // the main thread are detected.
        if (Looper.myLooper() != Looper.getMainLooper()) offMain += what
    }

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server = StubServer().start()
        server.api.acceptedToken = TOKEN
        ZalteRio.initialize(app, SDKConfig(server.apiHost, MODEL))
        ZalteRio.updateToken(TOKEN)
        ZalteRio.addListener(listener)
    }

    @After
    fun tearDown() = server.close()

    // Driving the paused main looper while SDK work runs.

    private fun idle(ms: Long) {
        // Advances the main looper 50 ms at a time, with a short real sleep so SDK threads can
        // progress; idle(1000) makes 20 steps, and a value under 50 makes none.
        repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
    }

    /** Runs the main looper until [done] holds; SDK work on other threads takes wall time. */
    private fun idleUntil(done: () -> Boolean) {
        // Wall-clock deadline of 20 s; check throws IllegalStateException if the condition still
        // fails by then.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            idle(50)
        }
    }

    /**
     * The body runs only once the main looper is pumped, and runCatching turns a failure into a
     * Result so await returns it instead of throwing.
     */
    private fun <T> launch(block: suspend () -> T): Deferred<Result<T>> =
        CoroutineScope(Dispatchers.Main).async { runCatching { block() } }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> await(call: Deferred<Result<T>>): Result<T> {
        val deadline = System.currentTimeMillis() + 20_000
        while (!call.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "call did not complete" }
            // Each turn advances the paused main looper 20 ms, so continuations posted to Main
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // getCompleted is experimental, hence the OptIn, and is valid only once isCompleted is
        // true.
        return call.getCompleted()
    }

    private fun <T> call(block: suspend () -> T): T = await(launch(block)).getOrThrow()

    /**
     * Throws AssertionError when the call succeeds or fails with anything other than an SDKError.
     */
    private fun failure(block: suspend () -> Any?): SDKError =
        await(launch(block)).exceptionOrNull() as? SDKError ?: throw AssertionError("expected an SDKError")

    /**
     * 600 is the maximum experience time, which the start job checks on the stub.
     */
    private fun start(): StartTravelData = call { ZalteRio.startTravel(TICKET, 600) }

    /**
     * Counts calls to the endpoint whose request body contains the travel id.
     */
    private fun travelCalls(id: String, endpoint: String) =
        server.apiCalls().count { it.endpoint == endpoint && id in it.body }

    private fun engine() = AliRtcEngine.getInstance(app)

    private fun offMainThread(block: () -> Unit): Throwable? {
        var thrown: Throwable? = null
        // Runs the block on a new thread and joins it, returning what it threw or null.
        Thread { thrown = runCatching(block).exceptionOrNull() }.apply { start(); join() }
        return thrown
    }

    // Job 1
    @Test
    fun initializeChecksConfigAndReplacesTheClientUnlessAStartIsInFlight() {
        assertThrows(IllegalArgumentException::class.java) { SDKConfig(" ", MODEL) }
        // A blank model in the config is refused with 100002.
        assertEquals(100002, assertThrows(SDKError::class.java) { ZalteRio.initialize(app, SDKConfig(server.apiHost, " ")) }.code)
        val inFlight = launch { ZalteRio.startTravel(TICKET) }
        // Idling runs the start until it suspends on network work, so it is still in flight for
        // the next initialize.
        shadowOf(Looper.getMainLooper()).idle()
        // Initializing during a start fails with 103004, and the start still completes.
        assertEquals(103004, assertThrows(SDKError::class.java) { ZalteRio.initialize(app, SDKConfig(server.apiHost, MODEL)) }.code)
        assertTrue(await(inFlight).isSuccess)
        val joined = engine()
        assertTrue(joined.isJoined)
        // Once no start is in flight, initializing replaces the client and the engine leaves the
        // channel.
        ZalteRio.initialize(app, SDKConfig(server.apiHost, MODEL))
        // The new client has no travel: the old one's is gone with it.
        assertEquals(103001, failure { ZalteRio.pauseTravel() }.code)
        assertFalse(joined.isJoined)
    }

    // Job 2
    @Test
    fun updateTokenSetsTheBearerTokenOfEveryCall() {
        ZalteRio.updateToken(" ")
        // A blank token fails the start with 101001 before any request reaches the server.
        assertEquals(101001, failure { ZalteRio.startTravel(TICKET) }.code)
        assertTrue(server.apiCalls().isEmpty())
        ZalteRio.updateToken(TOKEN)
        val travel = start()
        server.api.acceptedToken = "token-2"
        ZalteRio.updateToken("token-2")
        call { ZalteRio.pauseTravel() }
        val calls = server.apiCalls()
        // enter-travel carried the first token, while the later pause carried the replacement.
        assertEquals(listOf(TOKEN), calls.filter { it.endpoint == "travels/enter-travel" }.map { it.token })
        assertEquals("token-2", calls.last { it.endpoint == "travels/pause" }.token)
        assertEquals("paused", server.travel(travel.encryptedTravelId)!!.status)
    }

    // Job 3
    @Test
    fun startTravelGatesEntersJoinsAndPollsStatus() {
        val travel = start()
        val stub = server.travel(travel.encryptedTravelId)!!
        // The feature gate is always checked before the travel is entered.
        assertEquals(listOf("sdk/feature-gate", "travels/enter-travel"), server.apiCalls().take(2).map { it.endpoint })
        assertEquals(TICKET, stub.ticket)
        assertEquals(600, stub.maxExperienceTimeSec)
        assertEquals(stub.encryptedWorldId, travel.encryptedWorldId)
        assertTrue(engine().isJoined)
        // Waits until status has been polled at least twice; the single Running entry shows that a
        // repeated status is not reported again.
        idleUntil { travelCalls(travel.encryptedTravelId, "travels/status") >= 2 }
        assertEquals(listOf(TravelStatusValue.Running), statuses)
    }

    // Job 4
    @Test
    fun pauseTravelPausesTheServerTravel() {
        val id = start().encryptedTravelId
        // The returned state and the stub both show the pause, and listeners receive Paused.
        assertEquals(TravelStateData(id, TravelStatusValue.Paused), call { ZalteRio.pauseTravel() })
        assertEquals("paused", server.travel(id)!!.status)
        assertEquals(TravelStatusValue.Paused, statuses.last())
    }

    // Job 5
    @Test
    fun resumeTravelResumesAPausedTravel() {
        val id = start().encryptedTravelId
        call { ZalteRio.pauseTravel() }
        assertEquals(TravelStateData(id, TravelStatusValue.Running), call { ZalteRio.resumeTravel() })
        assertEquals("running", server.travel(id)!!.status)
        assertEquals(TravelStatusValue.Running, statuses.last())
    }

    // Job 6
    @Test
    fun rewindTravelMovesThePlayheadBack() {
        val id = start().encryptedTravelId
        Thread.sleep(700) // the server's playhead runs on the wall clock
        call { ZalteRio.pauseTravel() }
        // A 0.5 s rewind of the paused travel returns Running at 0.5 and resumes it on the server.
        assertEquals(RewindTravelData(id, TravelStatusValue.Running, 0.5), call { ZalteRio.rewindTravel(0.5) })
        assertEquals("running", server.travel(id)!!.status)
        // A rewind of 3600 s is refused with 102004.
        assertEquals(102004, failure { ZalteRio.rewindTravel(3600.0) }.code)
    }

    // Job 7
    @Test
    fun sendInstructReachesTheTravel() {
        val id = start().encryptedTravelId
        assertEquals(SendInstructData(id, "go left", true), call { ZalteRio.sendInstruct("go left") })
        assertEquals(listOf("go left"), server.travel(id)!!.instructs)
    }

    // Job 8
    @Test
    fun endTravelEndsTheTravelAndLeavesTheChannel() {
        val id = start().encryptedTravelId
        val ended = call { ZalteRio.endTravel() }
        val stub = server.travel(id)!!
        // endedAt and durationSec in the result match the stub's values.
        assertEquals(EndTravelData(id, TravelStatusValue.Completed, stub.endedAt!!, stub.durationSec!!), ended)
        assertEquals("completed", stub.status)
        assertEquals(TravelStatusValue.Completed, statuses.last())
        assertFalse(engine().isJoined)
        // With the travel ended, a second end fails with 103001 because no travel is active.
        assertEquals(103001, failure { ZalteRio.endTravel() }.code)
    }

    // Job 9
    @Test
    fun attachVideoBindsASurfaceViewToTheRemoteVideo() {
        val stub = server.travel(start().encryptedTravelId)!!
        val view = ZalteRio.attachVideo()
        // The returned view is the one the engine holds for the remote user named "publisher-"
        // plus the channel id.
        assertSame(view, engine().getRemoteView("publisher-" + stub.rtc.channelId))
    }

    // Job 10
    @Test
    fun sendCommandSendsJsonOverTheDataChannel() {
        start()
        ZalteRio.sendCommand(AdventureCommand("forward", "left", "None"))
        val sent = engine().sentMessages.map { String(it.data) }
        // The command goes out as a JSON object with translation, rotation and interaction, in
        // that order.
        assertEquals(listOf("""{"translation":"forward","rotation":"left","interaction":"None"}"""), sent)
        // A command holds for a while; then a neutral one clears it.
        idle(1000)
        assertEquals("""{"translation":"None","rotation":"None","interaction":"None"}""", String(engine().sentMessages.last().data))
    }

    // Job 11
    @Test
    fun listenersGetStatusOnTheMainThreadUntilRemoved() {
        val second = mutableListOf<TravelStatusValue>()
        val other = object : ZalteRioListener {
            override fun onStatusChanged(status: TravelStatusValue) { second += status }
        }
        // Both listeners are registered before the start, so each receives Running.
        ZalteRio.addListener(other)
        start()
        idleUntil { statuses.isNotEmpty() }
        ZalteRio.removeListener(other)
        call { ZalteRio.pauseTravel() }
        assertEquals(listOf(TravelStatusValue.Running, TravelStatusValue.Paused), statuses)
        // The removed listener receives no Paused.
        assertEquals(listOf(TravelStatusValue.Running), second)
        assertTrue(offMain.isEmpty())
    }

    // Job 12
    @Test
    fun logsGoToHandlerAndLogcatAtLevelWithSecretsMasked() {
        val records = mutableListOf<LogRecord>()
        val handler = object : ZalteRioLogHandler {
            override fun onLog(record: LogRecord) { synchronized(records) { records += record } }
        }
        ShadowLog.clear()
        // Level WARN with logcat on: logcat under the tag ZalteRioSDK gets only WARN and above,
        // and the handler receives LogRecords.
        ZalteRio.initialize(app, SDKConfig(server.apiHost, MODEL, logLevel = LogLevel.WARN, logcatEnabled = true, logHandler = handler))
        val id = start().encryptedTravelId
        assertEquals(102004, failure { ZalteRio.rewindTravel(3600.0) }.code)
        call { ZalteRio.endTravel() }
        val logcat = ShadowLog.getLogsForTag("ZalteRioSDK")
        assertTrue(logcat.any { it.type == Log.WARN && "travels/rewind" in it.msg })
        assertTrue(logcat.all { it.type >= Log.WARN })
        val messages = synchronized(records) { records.map { it.message } }
        // The handler's records include the start success message carrying the travel id.
        assertTrue(messages.any { it.startsWith("travel.start.success") && id in it })
        val secrets = listOf(TOKEN, server.travel(id)!!.rtc.token, server.travel(id)!!.rtc.userId)
        // The bearer token, the RTC token and the RTC user id never appear in handler records or
        // in logcat.
        for (secret in secrets) assertFalse(secret, messages.any { secret in it } || logcat.any { secret in it.msg })
    }

    // Job 13
    @Test
    fun featureGateKillSwitchAndMinimumVersionRefuseTheStart() {
        // With the gate disabled, the start is refused with 108001.
        server.setFeatureGate(enabled = false)
        ZalteRio.initialize(app, SDKConfig(server.apiHost, MODEL))
        assertEquals(108001, failure { ZalteRio.startTravel(TICKET) }.code)
        // A minimum version above the SDK's own also refuses the start with 108001.
        server.setFeatureGate(enabled = true, minSupportedVersion = "9.0.0")
        ZalteRio.initialize(app, SDKConfig(server.apiHost, MODEL))
        assertEquals(108001, failure { ZalteRio.startTravel(TICKET) }.code)
        // Both refused starts reached the gate, and no travel was created.
        assertEquals(2, server.apiCalls().count { it.endpoint == "sdk/feature-gate" })
        assertTrue(server.travels().isEmpty())
    }

    // Job 14
    @Test
    fun rtcFailureIsReportedOnTheMainThreadAndEndsTheTravel() {
        // The engine is already in a channel, so the SDK's join is refused.
        engine().joinChannel(AliRtcAuthInfo().apply { appId = "a"; channelId = "other"; userId = "u"; token = "t" }, "u")
        // The start still returns; the refused join is reported once, as 105001, on the main
        // thread.
        val id = start().encryptedTravelId
        assertEquals(listOf(105001), errors)
        assertTrue(offMain.isEmpty())
        // The SDK then ends the travel on the server by itself, exactly once.
        idleUntil { travelCalls(id, "travels/end") == 1 }
        assertNotNull(server.travel(id)!!.endedAt)
        assertEquals(103001, failure { ZalteRio.pauseTravel() }.code)
    }

    // Job 15
    @Test
    fun telemetryIsSpooledEncryptedAndUploadedWithTheTicketsCredential() {
        val id = start().encryptedTravelId
        call { ZalteRio.endTravel() }
        // The travel's events (its API calls among them) are uploaded with the ticket's credential.
        idleUntil { server.receivedLogs().let { logs -> logs.any { it["api"] == "startTravel" } && logs.any { it["travel_id"] == id } } }
        // Audio published and channel joined: the connect reports Ready.
        idleUntil { server.receivedLogs().any { it["event_name"] == "TransitionSucceeded" && it["stage"] == "Ready" } }
        // Every uploaded log has an event name and goes to the stub's log store.
        assertTrue(server.receivedLogs().all { it["event_name"] != null && it.logstore == StubServer.LOGSTORE })
        // Credentials were issued only for TICKET, and the log service rejected no upload.
        assertTrue(server.sts.issued().all { it.ticket == TICKET } && server.logs.rejected().isEmpty())
        // AtomicFile's ".new" is a write in progress.
        val spool = app.noBackupFilesDir.listFiles().orEmpty().filter { it.isFile && !it.name.endsWith(".new") }
        // At least one spool file exists, with each one checked below.
        assertTrue(spool.isNotEmpty())
        for (file in spool) {
            val bytes = file.readBytes()
            // Each file starts with the spool header, and the travel id never shows in its raw
            // bytes.
            assertEquals("HOTM", String(bytes.copyOf(4)))
            assertFalse(String(bytes, Charsets.ISO_8859_1).contains(id))
        }
    }

    // Rules

    @Test
    fun attachVideoAndSendCommandOffTheMainThreadThrow() {
        start()
        // Calling attachVideo or sendCommand off the main thread throws IllegalStateException, and
        // no message is sent.
        assertTrue(offMainThread { ZalteRio.attachVideo() } is IllegalStateException)
        assertTrue(offMainThread { ZalteRio.sendCommand(AdventureCommand("forward", "None", "None")) } is IllegalStateException)
        assertTrue(engine().sentMessages.isEmpty())
    }

    @Test
    fun sendCommandWithoutAnOpenDataChannelFails105004() {
        val command = AdventureCommand("forward", "None", "None")
        // sendCommand fails with 105004 both before any start and after the travel has ended.
        assertEquals(105004, assertThrows(SDKError::class.java) { ZalteRio.sendCommand(command) }.code)
        start()
        call { ZalteRio.endTravel() }
        assertEquals(105004, assertThrows(SDKError::class.java) { ZalteRio.sendCommand(command) }.code)
    }

    private companion object {
        const val MODEL = "m1"
        /**
         * The token value is checked against logs to confirm it is masked.
         */
        const val TOKEN = "token-5f1c9a7e3b"
        const val TICKET = "ticket-8d2e"
    }
}
