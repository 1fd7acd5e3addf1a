/*
 * Starts the SDK against a local stub server under Robolectric, calls the facade's operations one
 * after another and prints each outcome. Suspend calls are launched on Dispatchers.Main, which is
 * the Robolectric main looper, so the looper is pumped by hand until they finish. Pauses between
 * steps give status polls and RTC callbacks time to run. At the end it waits for telemetry to
 * reach the stub log service, prints what arrived and closes the server.
 */
package example

import android.os.Looper
import cn.zalterio.opensdk.AdventureCommand
import cn.zalterio.opensdk.LogLevel
import cn.zalterio.opensdk.LogRecord
import cn.zalterio.opensdk.SDKConfig
import cn.zalterio.opensdk.SDKError
import cn.zalterio.opensdk.TravelStatusValue
import cn.zalterio.opensdk.ZalteRio
import cn.zalterio.opensdk.ZalteRioListener
import cn.zalterio.opensdk.ZalteRioLogHandler
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.StubServer

/**
 * A short host app that uses every facade call against the stub server. Robolectric is the
 * Android host here, so the app runs as a JUnit entry point; it is not a test and checks nothing.
 * Run: mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /** Lets the main looper run for [ms] of wall time, as an app's main thread would. */
    private fun runMainLooper(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Each pass advances the main looper's clock by 20 ms and runs the tasks that fall
            // due, then sleeps 5 ms of real time so work on other threads can post results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Runs one suspend facade call from the main thread and prints its result. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun call(name: String, block: suspend () -> Any?) {
        // runCatching turns any failure into the Result, so the Deferred completes normally and
        // getCompleted never rethrows.
        val result = CoroutineScope(Dispatchers.Main).async { runCatching { block() } }
        // The coroutine only advances while this loop pumps the main looper; getCompleted would
        // throw if called before completion.
        while (!result.isCompleted) runMainLooper(20)
        show(name, result.getCompleted())
    }

    private fun show(name: String, result: Result<Any?>) {
        val error = result.exceptionOrNull()
        // An SDKError prints as its code, for example "startTravel -> SDKError 103002"; other
        // exceptions print as themselves, and a success prints its value, or "null" for Unit-free
        // nulls.
        println("$name -> " + if (error is SDKError) "SDKError ${error.code}" else error ?: result.getOrNull())
    }

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val server = StubServer().start()
        val app = RuntimeEnvironment.getApplication()
        val logHandler = object : ZalteRioLogHandler {
            override fun onLog(record: LogRecord) {
                // Only records at WARN or above are printed, keeping the per-call output short.
                if (record.level >= LogLevel.WARN) println("  [log ${record.level}] ${record.tag} ${record.message}")
            }
        }
        val listener = object : ZalteRioListener {
            override fun onStatusChanged(status: TravelStatusValue) = println("  listener status: ${status.rawValue}")
            override fun onError(error: SDKError) = println("  listener error: ${error.code}")
        }

        show("initialize", runCatching {
            ZalteRio.initialize(app, SDKConfig(apiHost = server.apiHost, model = "example", logHandler = logHandler))
        })
        show("updateToken", runCatching { ZalteRio.updateToken("example-token") })
        show("addListener", runCatching { ZalteRio.addListener(listener) })
        call("startTravel") { ZalteRio.startTravel("example-ticket", 600) }
        // Gives the status poll and the RTC connection 1.5 s before the calls that need a running
        // travel.
        runMainLooper(1500)
        show("attachVideo", runCatching { ZalteRio.attachVideo() })
        show("sendCommand", runCatching { ZalteRio.sendCommand(AdventureCommand("forward", "left", "none")) })
        call("pauseTravel") { ZalteRio.pauseTravel() }
        call("resumeTravel") { ZalteRio.resumeTravel() }
        runMainLooper(1500)
        call("rewindTravel") { ZalteRio.rewindTravel(0.5) }
        call("sendInstruct") { ZalteRio.sendInstruct("look at the sea") }
        call("endTravel") { ZalteRio.endTravel() }
        // Lets the end's background work run before the listener is removed.
        runMainLooper(500)
        show("removeListener", runCatching { ZalteRio.removeListener(listener) })

        val deadline = System.currentTimeMillis() + 15_000
        // Waits at most 15 s for the stub server to receive telemetry, pumping the looper 200 ms
        // per pass so uploads can proceed.
        while (server.receivedLogs().isEmpty() && System.currentTimeMillis() < deadline) runMainLooper(200)
        val logs = server.receivedLogs()
        println("telemetry received by the log service: ${logs.size} events")
        println("  event names: ${logs.map { it["event_name"] }}")
        // Keys are sorted so the output is the same from run to run.
        logs.firstOrNull()?.let { println("  keys of the first: ${it.contents.keys.sorted()}") }
        server.close()
    }
}
