/*
 * Drives ApiClient through an OkHttp client whose interceptor records each outgoing request and
 * builds the response from the swappable reply lambda, so no network is used. Each test sets
 * reply, runs one client call through run, and checks either the decoded data or the SDKError code
 * the client chose for that status and body. Parsers, the version gate and the user agent builder
 * are called directly with tables of inputs and expected results.
 */
package wire

import android.os.Build
import android.os.Looper
import app.state.SharedState
import app.travel.FeatureGateState
import app.travel.GateReason
import app.travel.InstallIdProvider
import app.travel.RtcStreamStatus
import app.travel.UserAgentBuilder
import app.travel.VersionGate
import cn.zalterio.opensdk.SDKConfig
import cn.zalterio.opensdk.SDKError
import cn.zalterio.opensdk.TravelStatusValue
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import telemetry.TelemetryRecorder

/** The API envelope, HTTP/transport error mapping, status and mode parsing, version gate and user agent. */
@RunWith(RobolectricTestRunner::class)
class WireRulesTest {
    /**
     * Called once per request inside the interceptor. A lambda that throws makes the exception
     * leave the interceptor in place of a response, so the client sees a transport failure.
     */
    private var reply: () -> Pair<Int, String> = { 200 to "{}" }
    /**
     * Keeps every request in order. The start test uses single(), so a retry or a second request
     * fails it.
     */
    private val sent = mutableListOf<Request>()
    private val http = OkHttpClient.Builder().addInterceptor { chain ->
        sent += chain.request()
        val (status, body) = reply()
        // chain.proceed is never called, so this built Response is the whole exchange. The message
        // text has no meaning.
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("m")
            .body(body.toResponseBody()).build()
    }.build()
    private val api = ApiClient(SDKConfig("api.test", "m1"), "ua", http,
        ModelUrls.buildModelUrl("api.test", "m1"), TelemetryRecorder())

    /**
     * Field.set with a null receiver only works on a static field, so this relies on
     * cachedUserAgent being one.
     */
    private val uaCache = UserAgentBuilder::class.java.getDeclaredField("cachedUserAgent").apply { isAccessible = true }

    @Before
    fun token() {
        // A client call needs a non-blank token. transportFailuresAndMissingToken shows that a
        // blank one fails with 101001 before anything is sent.
        SharedState.currentToken = "tok-1"
    }

    /** The token and the cached user agent are process state that later test classes see. */
    @After
    fun clearProcessState() {
        SharedState.currentToken = null
        uaCache.set(null, null)
    }

    /** Runs an API call off the main thread, driving the paused main looper meanwhile. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> run(block: suspend ApiClient.() -> T): Result<T> {
        // runCatching inside async turns a thrown SDKError into a failed Result, so getCompleted
        // returns it instead of throwing.
        val d = CoroutineScope(Dispatchers.IO).async { runCatching { api.block() } }
        // Robolectric runs posted main-looper work only when the looper is idled. Simply waiting
        // on the Deferred would stall any client step posted to the main thread, so the loop idles
        // it every millisecond until the call finishes.
        while (!d.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(1)
        }
        return d.getCompleted()
    }

    private fun status(status: Int, body: String): Result<TravelStatusWireData> = status { status to body }

    private fun status(answer: () -> Pair<Int, String>): Result<TravelStatusWireData> {
        reply = answer
        return run { getTravelStatus(mapOf("encryptedTravelId" to "e1"), TravelStatusWireData.serializer()) }
    }

    /**
     * If the call unexpectedly succeeded, exceptionOrNull is null and the cast throws, which fails
     * the test.
     */
    private fun code(r: Result<*>): Int = (r.exceptionOrNull() as SDKError).code

    @Test
    fun gatewayWrappedEnvelopeDecodesStartTravelWithBearerToken() {
        // Shows that the envelope may sit under "output", that the code "0" may be a string, that
        // a numeric mode 2 must read as "story", and that unknown fields are ignored. The reply
        // has no creationModel, yet "simple" is expected.
        reply = { 200 to """{"output":{"code":"0","request_id":"r9","data":{"encryptedTravelId":"t1",
            "encryptedWorldId":"w1","mode":2,"unknownField":true}}}""" }
        val start = run { startTravel("ticket-1", null) }.getOrThrow()
        assertEquals("t1", start.encryptedTravelId)
        assertEquals("story", start.mode)
        assertEquals("simple", start.creationModel)
        val request = sent.single()
        assertEquals("Bearer tok-1", request.header("Authorization"))
        assertEquals("/api/v2/apps/m1/openapi/v1/travels/enter-travel", request.url.encodedPath)
        assertEquals("https", request.url.scheme)
    }

    @Test
    fun nonSuccessHttpStatusMapsToErrors() {
        // When the body is a JSON envelope, its code wins over the HTTP status, whether it is at
        // the top or under "output", and whether it is a string or a number. A code of 0 on an
        // error status, or a body that isn't JSON, gives 106003. The exception is 401, which gives
        // 101002.
        val cases = listOf(
            Triple(500, "<html>oops</html>", 106003),
            Triple(401, "denied", 101002),
            Triple(500, """{"code":"4001","message":"bad"}""", 4001),
            Triple(502, """{"output":{"code":4002}}""", 4002),
            Triple(401, """{"code":401}""", 101002),
            Triple(403, """{"code":0}""", 106003),
        )
        for ((http, body, expected) in cases) assertEquals("$http $body", expected, code(status(http, body)))
    }

    @Test
    fun successHttpWithBadEnvelopeMapsToErrors() {
        // With HTTP 200, a body that isn't a JSON object, or a code of 0 with missing or
        // incomplete data, gives 106002. A non-numeric code gives 106003, and a non-zero code is
        // passed through as is.
        val cases = listOf(
            "not json" to 106002,
            "[1,2]" to 106002,
            """{"code":"abc","data":{}}""" to 106003,
            """{"code":7,"message":"m"}""" to 7,
            """{"code":0}""" to 106002,
            // TravelStatusWireData requires status.
            """{"code":0,"data":{"encryptedTravelId":"e1"}}""" to 106002,
        )
        for ((body, expected) in cases) assertEquals(body, expected, code(status(200, body)))
    }

    @Test
    fun transportFailuresAndMissingToken() {
        // A timeout (105005) is told apart from any other IOException (106001).
        assertEquals(105005, code(status { throw SocketTimeoutException("slow") }))
        assertEquals(106001, code(status { throw IOException("reset") }))
        sent.clear()
        SharedState.currentToken = " "
        assertEquals(101001, code(status(200, """{"code":0,"data":{}}""")))
        assertTrue(sent.isEmpty())
    }

    @Test
    fun statusAndModeParsing() {
        // " Joined " must be trimmed and matched without regard to case to give Running. The
        // string "3" must give the mode "acting". An errorMessage of 42 isn't a string and reads
        // as null.
        val data = status(200, """{"code":0,"data":{"encryptedTravelId":"e1","status":" Joined ",
            "rtcStatus":"PUSHING","mode":"3","elapsedSec":1.5,"errorMessage":42,"metadata":{"k":1}}}""").getOrThrow()
        assertEquals(TravelStatusValue.Running, data.normalizedStatus)
        assertEquals(RtcStreamStatus.Streaming, data.rtcStreamStatus)
        assertEquals("acting", data.mode)
        assertEquals(1.5, data.elapsedSec, 0.0)
        assertNull(data.errorMessage)
        // An unknown mode name is kept exactly as the server sent it.
        val raw = api.json.decodeFromString(StartTravelWire.serializer(),
            """{"encryptedTravelId":"t","encryptedWorldId":"w","mode":"Custom"}""")
        assertEquals("Custom", raw.mode)
        // Numbers and names both parse after trimming, and any case is accepted. An out-of-range
        // number such as 6, null, or an unknown word gives Unknown.
        val streams = mapOf(null to RtcStreamStatus.Unknown, " 1 " to RtcStreamStatus.Init,
            "6" to RtcStreamStatus.Unknown, "Ended" to RtcStreamStatus.Finished, "4" to RtcStreamStatus.Disabled,
            "paused" to RtcStreamStatus.Paused, "bogus" to RtcStreamStatus.Unknown)
        for ((text, expected) in streams) assertEquals("$text", expected, RtcStreamStatus.parseStreamStatus(text))
    }

    @Test
    fun versionGate() {
        // The SDK version here is 0.2.3 (see the user agent prefix). "0.10" must block it, so
        // parts compare as numbers: 10 > 2. A pre-release of the same version, a shorter "0.2", or
        // a blank or null minimum lets it pass. A disabled gate blocks whatever the minimum is.
        val cases = listOf(
            FeatureGateState(false, null, null) to GateReason.KILL_SWITCH,
            FeatureGateState(false, "9.0", null) to GateReason.KILL_SWITCH,
            FeatureGateState(true, "0.2.4", null) to GateReason.VERSION_TOO_LOW,
            FeatureGateState(true, "0.10", null) to GateReason.VERSION_TOO_LOW,
            FeatureGateState(true, "0.2.3-rc.1", null) to null,
            FeatureGateState(true, "0.2", null) to null,
            FeatureGateState(true, " ", null) to null,
            FeatureGateState(true, null, null) to null,
        )
        for ((state, expected) in cases) assertEquals("$state", expected, VersionGate.checkGate(state = state))
    }

    @Test
    fun userAgentCarriesFieldsInAsciiOnly() {
        // Drops the cached value so the shadowed manufacturer and model below are read.
        uaCache.set(null, null)
        ShadowBuild.setManufacturer("Zé")
        ShadowBuild.setModel("P(1);\tx")
        val context = RuntimeEnvironment.getApplication()
        val ua = UserAgentBuilder.buildUserAgent(context)
        // Each non-ASCII or unsafe character becomes '_'. So "Zé" gives "Z_", and "P(1);\tx" turns
        // '(', ')', ';' and the tab into "P_1___x".
        val prefix = "Acme-SDK/0.2.3 (Android ${Build.VERSION.RELEASE}; api ${Build.VERSION.SDK_INT}; Z_ P_1___x; " +
            "did/${InstallIdProvider.getInstallId(context)}) host/${context.packageName} "
        assertTrue(ua, ua.startsWith(prefix))
        // Every character must be printable ASCII, from space to '~'.
        assertTrue(ua, ua.all { it in ' '..'~' })
    }
}
