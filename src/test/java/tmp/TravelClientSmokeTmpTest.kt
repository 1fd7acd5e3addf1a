package tmp

import android.os.Looper
import cn.zalterio.opensdk.*
import java.time.Duration
import kotlinx.coroutines.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class TravelClientSmokeTmpTest {
    private fun idle(ms: Long) {
        var left = ms
        while (left > 0) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5); left -= 50 }
    }
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> drive(name: String, block: suspend () -> T): Any? {
        val d = CoroutineScope(Dispatchers.Main).async { runCatching { block() } }
        val deadline = System.currentTimeMillis() + 30_000
        while (!d.isCompleted) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5)
            check(System.currentTimeMillis() < deadline) { "timeout $name" }
        }
        val r = d.getCompleted()
        val shown = r.exceptionOrNull()?.let { if (it is SDKError) "SDKError(${it.code}, ${it.raw})" else it.toString() } ?: r.getOrNull()
        println("RESULT $name -> $shown")
        return r.getOrNull()
    }

    @Test
    fun smoke() {
        val server = StubServer().start()
        val ctx = RuntimeEnvironment.getApplication()
        val events = mutableListOf<String>()
        val listener = object : ZalteRioListener {
            override fun onStatusChanged(status: TravelStatusValue) { events += "status=${status.rawValue}" }
            override fun onError(error: SDKError) { events += "error=${error.code}" }
        }
        ZalteRio.initialize(ctx, SDKConfig(apiHost = server.apiHost, model = "m1", logLevel = LogLevel.DEBUG, logcatEnabled = false,
            logHandler = object : ZalteRioLogHandler { override fun onLog(record: LogRecord) { if (record.level >= LogLevel.INFO) println("LOG ${record.level} ${record.message}") } }))
        ZalteRio.addListener(listener)
        drive("startNoToken") { ZalteRio.startTravel("ticket-1") }
        ZalteRio.updateToken("token-1")
        drive("start") { ZalteRio.startTravel("ticket-1", 600) }
        idle(3000)
        println("EVENTS $events")
        println("attachVideo -> " + runCatching { ZalteRio.attachVideo() })
        idle(500)
        println("sendCommand -> " + runCatching { ZalteRio.sendCommand(AdventureCommand("forward", "None", "None")) })
        drive("pause") { ZalteRio.pauseTravel() }
        idle(1500)
        drive("resume") { ZalteRio.resumeTravel() }
        drive("rewind") { ZalteRio.rewindTravel(5.0) }
        drive("instruct") { ZalteRio.sendInstruct("go left") }
        idle(1500)
        drive("end") { ZalteRio.endTravel() }
        idle(500)
        println("EVENTS $events")
        // re-initialize while a start is in flight
        server.setFeatureGate(enabled = false)
        ZalteRio.initialize(ctx, SDKConfig(apiHost = server.apiHost, model = "m1"))
        ZalteRio.addListener(listener)
        drive("gatedStart") { ZalteRio.startTravel("ticket-2") }
        server.setFeatureGate(enabled = true)
        ZalteRio.initialize(ctx, SDKConfig(apiHost = server.apiHost, model = "m1"))
        val inflight = CoroutineScope(Dispatchers.Main).async { runCatching { ZalteRio.startTravel("ticket-3") } }
        shadowOf(Looper.getMainLooper()).idle()
        println("RESULT reinitDuringStart -> " + runCatching { ZalteRio.initialize(ctx, SDKConfig(apiHost = server.apiHost, model = "m1")) }.exceptionOrNull()?.let { (it as? SDKError)?.code ?: it })
        while (!inflight.isCompleted) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) }
        println("RESULT inflightStart -> " + inflight.getCompleted())
        println("API CALLS " + server.apiCalls().map { it.toString().take(120) })
        server.close()
    }
}
