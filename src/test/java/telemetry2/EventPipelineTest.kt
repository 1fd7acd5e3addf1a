package telemetry2

import android.os.Looper
import cn.zalterio.opensdk.SDKConfig
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.InflaterInputStream
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.StubCertificate
import telemetry.EventName
import telemetry.EventRole
import telemetry.InternalTelemetryOptions
import telemetry.NoOpTelemetryRecorder
import telemetry.SafeDiagnosticEvent
import telemetry.TelemetryBootstrap
import telemetry.TelemetryRecorder

/**
 * The upload rules of the pipeline Telemetry.initialize builds, fed by a TelemetryRecorder as the SDK
 * feeds it. A local HTTPS server stands in for the STS and log service and gives each upload the
 * status the test picks (200 once the picks run out).
 */
@RunWith(RobolectricTestRunner::class)
class EventPipelineTest {
    private class Upload(val keyId: String, val logs: List<Map<String, String>>) {
        val at = System.currentTimeMillis()
        val ids get() = logs.map { it["event_id"] }.toSet()
    }

    private val server = MockWebServer()
    private val answers = ConcurrentLinkedQueue<Int>()
    private val tickets = CopyOnWriteArrayList<String>()
    private val uploads = CopyOnWriteArrayList<Upload>()
    private lateinit var pipeline: EventPipeline
    private lateinit var recorder: TelemetryRecorder

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        StubCertificate.shared.trust()
        server.useHttps(StubCertificate.shared.serverSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        val app = RuntimeEnvironment.getApplication()
        app.noBackupFilesDir.listFiles()?.forEach { it.deleteRecursively() }
        pipeline = Telemetry.initialize(app, SDKConfig("localhost:${server.port}", "m1")) as EventPipeline
        recorder = TelemetryRecorder(telemetrySink = pipeline)
    }

    @After
    fun tearDown() {
        pipeline.close()
        waitFor("ready") { pipeline.ready.isCompleted }
        server.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path.endsWith("/sdk/telemetry-credential")) {
            tickets += request.body.readUtf8()
            val expiry = Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS)
            return MockResponse().setBody("""{"AccessKeyId":"key${tickets.size}","AccessKeySecret":"s","SecurityToken":"t",
                "Expiration":"$expiry","endpoint":"localhost:${server.port}","project":"sdk-telemetry","logstore":"events"}""")
        }
        val raw = InflaterInputStream(request.body.inputStream()).readBytes()
        val logs = fields(raw).filter { it.first == 1 }.map { log ->
            fields(log.second as ByteArray).filter { it.first == 2 }.associate { content ->
                val (key, value) = fields(content.second as ByteArray).map { String(it.second as ByteArray) }
                key to value
            }
        }
        uploads += Upload(request.getHeader("Authorization")!!.substringAfter("LOG ").substringBefore(':'), logs)
        return MockResponse().setResponseCode(answers.poll() ?: 200)
    }

    /** Protobuf fields: varints as Long, length-delimited as ByteArray. */
    private fun fields(bytes: ByteArray): List<Pair<Int, Any>> {
        var i = 0
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = bytes[i++].toInt()
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }
        val out = mutableListOf<Pair<Int, Any>>()
        while (i < bytes.size) {
            val key = varint()
            out += (key ushr 3).toInt() to if (key and 7 == 0L) varint() else {
                val n = varint().toInt()
                bytes.copyOfRange(i, i + n).also { i += n }
            }
        }
        return out
    }

    private fun record(role: EventRole = EventRole.Diagnostic): String =
        recorder.record { SafeDiagnosticEvent(EventName.Initialize, eventRole = role) }!!

    private fun startTravel(ticket: String) {
        recorder.session.begin()
        recorder.session.attachTicket(ticket)
    }

    /** Runs the main looper until [done]; the pipeline works on other threads. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no $what in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun quiet(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** The backoff the worker chose (no timer is waited out). */
    private fun backoff(): Long =
        EventPipeline::class.java.getDeclaredField("backoffMillis").apply { isAccessible = true }.getLong(pipeline)

    private fun upload(n: Int): Upload {
        waitFor("upload $n") { uploads.size >= n }
        return uploads[n - 1]
    }

    @Test
    fun ackSchemaRejectedAndPermanentFailureRemoveTheBatchAndTheNextBatchFollows() {
        val start = System.currentTimeMillis()
        startTravel("ticket-1")
        val ids = List(61) { record() }.toSet()
        answers += listOf(200, 400, 409)
        pipeline.flush()
        val batches = (1..4).map { upload(it).ids }
        assertEquals(listOf(20, 20, 20, 1), batches.map { it.size })
        // Each answer starts the next batch itself, not the 5 s flush timer.
        assertTrue(uploads[3].at - start < 5_000)
        // None is sent twice: the answered events left the spool.
        assertEquals(ids, batches.flatten().toSet())
        assertEquals(1, tickets.size)
        assertTrue("ticket-1" in tickets[0])
    }

    @Test
    fun retryableAndNotFoundKeepTheEventsAndBackOff() {
        startTravel("ticket-1")
        val first = record()
        answers += listOf(503, 404)
        pipeline.flush()
        upload(1)
        waitFor("backoff") { backoff() == 5_000L }
        // During the backoff even an event that is sent at once waits.
        val urgent = record(EventRole.Primary)
        quiet(500)
        assertEquals(1, uploads.size)
        pipeline.flush()
        val retried = upload(2).logs.single { it["event_id"] == first }
        assertEquals("deferred", retried["delivery_state"])
        assertEquals("server", retried["deferred_reason"])
        assertTrue(urgent in uploads[1].ids)
        // Not found: the credential is dropped, the events stay and the backoff doubles.
        waitFor("second backoff") { backoff() == 10_000L }
        pipeline.flush()
        assertEquals(setOf(first, urgent), upload(3).ids)
        assertEquals(listOf("key1", "key1", "key2"), uploads.map { it.keyId })
    }

    @Test
    fun expiredCredentialIsFetchedAgainOnceThenBacksOff() {
        startTravel("ticket-1")
        val id = record()
        answers += listOf(401, 401)
        pipeline.flush()
        assertEquals("key1", upload(1).keyId)
        val again = upload(2)
        assertEquals("key2", again.keyId)
        assertEquals("credential", again.logs.single { it["event_id"] == id }["deferred_reason"])
        waitFor("backoff") { backoff() == 5_000L }
        assertEquals(2, tickets.size)
        assertEquals(2, uploads.size)
    }

    @Test
    fun payloadTooLargeHalvesTheBatchAndDropsASingleEvent() {
        val start = System.currentTimeMillis()
        startTravel("ticket-1")
        val ids = setOf(record(), record())
        answers += listOf(413, 413)
        pipeline.flush()
        assertEquals(ids, upload(1).ids)
        val dropped = upload(2).ids
        assertEquals(1, dropped.size)
        assertEquals(ids - dropped, upload(3).ids)
        assertTrue(uploads[2].at - start < 5_000)
    }

    @Test
    fun eventsWaitForASessionAndATicketAndEachTicketGetsItsOwnCredential() {
        assertNull(recorder.record { SafeDiagnosticEvent(EventName.Initialize) })
        recorder.session.begin()
        val early = record(EventRole.Primary)
        pipeline.flush()
        quiet(500)
        assertTrue(tickets.isEmpty() && uploads.isEmpty())
        recorder.session.attachTicket("ticket-1")
        pipeline.flush()
        assertEquals(setOf(early), upload(1).ids)
        recorder.session.finish(true)
        recorder.session.attachTicket("ticket-2")
        val late = record()
        pipeline.flush()
        assertEquals(setOf(late), upload(2).ids)
        assertEquals(2, tickets.size)
        assertTrue("ticket-1" in tickets[0] && "ticket-2" in tickets[1])
        assertEquals("key2", uploads[1].keyId)
    }

    @Test
    fun telemetryOptionsTurnTheSinkOffOrReplaceIt() {
        val app = RuntimeEnvironment.getApplication()
        val config = SDKConfig("localhost:${server.port}", "m1")
        assertSame(NoOpTelemetryRecorder, TelemetryBootstrap.createRecorder(app, config, InternalTelemetryOptions(enabled = false)))
        assertSame(pipeline, TelemetryBootstrap.createRecorder(app, config, InternalTelemetryOptions(sinkOverride = pipeline)))
    }

    @Test
    fun closeKeepsWhatWasRecordedAndCompletesReady() {
        recorder.session.begin()
        val id = record()
        pipeline.close()
        waitFor("ready") { pipeline.ready.isCompleted }
        assertNull(recorder.record { SafeDiagnosticEvent(EventName.Initialize) })
        assertEquals(listOf(id), pipeline.dependencies.spool.peek().events.map { it.wire.eventId })
    }
}
