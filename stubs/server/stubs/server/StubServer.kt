// Stand-in for the three servers the SDK talks to, on one local HTTPS server on loopback: the API
// server (ApiService), the telemetry credential (STS) service (StsService) and the log service (SLS)
// upload endpoint (LogService). MockWebServer does the serving; the logic is in those classes.
//
//   val server = StubServer().start()          // also sets javax.net.ssl.trustStore*
//   SDKConfig(apiHost = server.apiHost, ...)   // "localhost:<port>"
//   server.setFeatureGate(enabled = false, minSupportedVersion = "9.0.0")
//   server.travels(), server.receivedLogs(), server.awaitLogs(1, 10_000), server.close()
package stubs.server

import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubServer : Closeable {
    private val server = MockWebServer()
    val api = ApiService()
    val sts = StsService(this)
    val logs = LogService(sts)

    /** Port of the running server. */
    val port: Int get() = server.port

    /** What SDKConfig.apiHost takes: `localhost:<port>`. */
    val apiHost: String get() = "localhost:$port"

    /** Base of every API path: `https://localhost:<port>/api/v2/apps/<model>/openapi/v1/`. */
    fun apiBaseUrl(model: String): String = "https://$apiHost/api/v2/apps/$model/openapi/v1/"

    /** The STS endpoint the SDK's CredentialClient posts to. */
    fun credentialUrl(model: String): String = apiBaseUrl(model) + StsService.PATH

    /**
     * Makes (once per class loader) the certificate, points the JVM's trust store properties at it,
     * and starts serving on the loopback address. Call it before the SDK builds its clients.
     */
    fun start(): StubServer {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val certificate = StubCertificate.shared
        certificate.trust()
        server.useHttps(certificate.serverSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    override fun close() = server.shutdown()

    // Callers' accessors.

    /** Sets what `sdk/feature-gate` answers: the kill switch and the minimum SDK version. */
    fun setFeatureGate(enabled: Boolean, minSupportedVersion: String? = null) =
        api.setFeatureGate(enabled, minSupportedVersion)

    /** Snapshot of every travel the API server keeps. */
    fun travels(): List<StubTravel> = api.travels()

    fun travel(encryptedTravelId: String): StubTravel? = api.travel(encryptedTravelId)

    /** Every API call that reached the server, in order. */
    fun apiCalls(): List<ApiCall> = api.calls()

    /** Logs the log service accepted, in arrival order. */
    fun receivedLogs(): List<ReceivedLog> = logs.received()

    /** Waits until at least [count] logs arrived or [timeoutMs] passed; returns what arrived. */
    fun awaitLogs(count: Int, timeoutMs: Long): List<ReceivedLog> = logs.await(count, timeoutMs)

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        val match = API_PATH.matchEntire(path)
        return when {
            path.startsWith("/logstores/") -> logs.upload(request)
            match != null && match.groupValues[2] == StsService.PATH -> sts.issue(request)
            match != null -> api.handle(request, match.groupValues[1], match.groupValues[2])
            else -> envelopeError(404, ApiService.NOT_FOUND, "no such path: $path")
        }
    }

    companion object {
        /** The log service project the STS names; stubs/hosts maps `<PROJECT>.localhost` to loopback. */
        const val PROJECT = "sdk-telemetry"
        const val LOGSTORE = "sdk-events"

        private val API_PATH = Regex("/api/v2/apps/([^/]+)/openapi/v1/(.+)")

        internal fun json(status: Int, body: JsonElement): MockResponse = MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setHeader("x-dashscope-requestid", UUID.randomUUID().toString())
            .setBody(body.toString())

        /** The API server's envelope `{code, message, data}`; code 0 is success. */
        internal fun envelope(data: JsonElement): MockResponse =
            json(200, obj("code" to 0, "message" to "success", "data" to data))

        internal fun envelopeError(status: Int, code: Int, message: String): MockResponse =
            json(status, obj("code" to code, "message" to message))

        /** A JSON object from pairs; null values are left out, as the SDK's own Json does. */
        internal fun obj(vararg fields: Pair<String, Any?>): JsonObject =
            JsonObject(fields.mapNotNull { (key, value) -> value?.let { key to element(it) } }.toMap())

        private fun element(value: Any): JsonElement = when (value) {
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> error("not a JSON value: $value")
        }
    }
}
