// Stand-in for the telemetry credential (STS) service at POST .../openapi/v1/sdk/telemetry-credential:
// for a request {ticket, client, region?} with a non-blank ticket it issues a short-lived
// AccessKeyId/AccessKeySecret/SecurityToken with its Expiration, naming the log service endpoint
// (`localhost:<port>`), project and logstore, in the {data, isSuccess, traceId} envelope that
// CredentialClient reads. LogService checks uploads against what was issued here.
package stubs.server

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import stubs.server.StubServer.Companion.json
import stubs.server.StubServer.Companion.obj

/** One issued credential. */
class IssuedCredential(
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val expiresAtMs: Long,
    val project: String,
    val logstore: String,
    val ticket: String,
)

class StsService(private val server: StubServer) {
    private val issued = LinkedHashMap<String, IssuedCredential>()
    private val random = SecureRandom()

    /** Lifetime of each issued credential (the SDK refuses one that expires within 30 s). */
    @Volatile var credentialLifetimeSec: Long = 900

    fun issued(): List<IssuedCredential> = synchronized(issued) { issued.values.toList() }

    internal fun lookup(accessKeyId: String): IssuedCredential? = synchronized(issued) { issued[accessKeyId] }

    internal fun issue(request: RecordedRequest): MockResponse {
        if (request.method != "POST") return failure(405, "MethodNotAllowed", "POST only")
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()) as JsonObject }.getOrNull()
            ?: return failure(400, "InvalidParameter", "body is not a JSON object")
        val ticket = (body["ticket"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (ticket.isNullOrBlank()) return failure(400, "InvalidTicket", "ticket is required")
        val expiresAt = (System.currentTimeMillis() / 1000 + credentialLifetimeSec) * 1000
        val credential = IssuedCredential(
            accessKeyId = "STS." + token(12),
            accessKeySecret = token(24),
            securityToken = token(48),
            expiresAtMs = expiresAt,
            project = StubServer.PROJECT,
            logstore = StubServer.LOGSTORE,
            ticket = ticket,
        )
        synchronized(issued) { issued[credential.accessKeyId] = credential }
        val expiration = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }
            .format(Date(expiresAt))
        return json(200, obj(
            "data" to obj(
                "AccessKeyId" to credential.accessKeyId,
                "AccessKeySecret" to credential.accessKeySecret,
                "SecurityToken" to credential.securityToken,
                "Expiration" to expiration,
                "endpoint" to "localhost:${server.port}",
                "project" to credential.project,
                "logstore" to credential.logstore,
            ),
            "isSuccess" to true,
            "traceId" to UUID.randomUUID().toString(),
        ))
    }

    private fun failure(status: Int, code: String, message: String): MockResponse =
        json(status, obj("isSuccess" to false, "errorCode" to code, "errorMsg" to message, "traceId" to UUID.randomUUID().toString()))

    private fun token(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    companion object {
        /** Path after openapi/v1/, next to its sibling sdk/feature-gate. */
        const val PATH = "sdk/telemetry-credential"
    }
}
