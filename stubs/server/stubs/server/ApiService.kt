// Stand-in for the API server under /api/v2/apps/<model>/openapi/v1/ (the paths ApiClient calls):
// checks the bearer token, keeps travels by encrypted id and moves them through start
// (travels/enter-travel), pause, resume, rewind and end, answers status polls (travels/status), the
// feature gate (sdk/feature-gate) and send-instruct (travels/send-instruct), and answers errors in
// the {code, message, data} envelope the SDK decodes.
package stubs.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import stubs.server.StubServer.Companion.envelope
import stubs.server.StubServer.Companion.envelopeError
import stubs.server.StubServer.Companion.obj

/** One API call as it reached the server: path after openapi/v1/, bearer token, body or query. */
data class ApiCall(val method: String, val endpoint: String, val token: String?, val body: String)

class ApiService {
    private val travels = LinkedHashMap<String, StubTravel>()
    private val calls = mutableListOf<ApiCall>()
    private val random = SecureRandom()

    @Volatile private var gateEnabled = true
    @Volatile private var gateMinVersion: String? = null

    /** When set, only this bearer token is accepted; otherwise any non-blank one is. */
    @Volatile var acceptedToken: String? = null

    /** Sent in every enter-travel answer; the SDK ends a travel whose stream doesn't come in this time. */
    @Volatile var noStreamAutoEndTimeoutSec: Int? = 60

    fun setFeatureGate(enabled: Boolean, minSupportedVersion: String?) {
        gateEnabled = enabled
        gateMinVersion = minSupportedVersion
    }

    fun travels(): List<StubTravel> = synchronized(travels) { travels.values.toList() }

    fun travel(encryptedTravelId: String): StubTravel? = synchronized(travels) { travels[encryptedTravelId] }

    fun calls(): List<ApiCall> = synchronized(calls) { calls.toList() }

    internal fun handle(request: RecordedRequest, model: String, endpoint: String): MockResponse {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }
            ?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
        val body = if (request.method == "GET") request.requestUrl?.query.orEmpty() else request.body.readUtf8()
        synchronized(calls) { calls += ApiCall(request.method.orEmpty(), endpoint, token, body) }
        if (token == null || (acceptedToken != null && token != acceptedToken)) {
            return envelopeError(401, 401, "unauthorized")
        }
        val route = "${request.method} $endpoint"
        return try {
            when (route) {
                "GET travels/status" -> status(request)
                "POST sdk/feature-gate" -> featureGate(parse(body))
                "POST travels/enter-travel" -> enter(model, parse(body))
                "POST travels/pause" -> change(parse(body)) { it.pause() }
                "POST travels/resume" -> change(parse(body)) { it.resume() }
                "POST travels/rewind" -> rewind(parse(body))
                "POST travels/end" -> end(parse(body))
                "POST travels/send-instruct" -> sendInstruct(parse(body))
                else -> envelopeError(404, NOT_FOUND, "no such api: $route")
            }
        } catch (e: ApiError) {
            envelopeError(e.status, e.code, e.message.orEmpty())
        }
    }

    private fun featureGate(body: JsonObject): MockResponse {
        required(body, "sdkVersion")
        required(body, "platform")
        val enabled = gateEnabled
        return envelope(obj(
            "enabled" to enabled,
            "minSupportedVersion" to gateMinVersion,
            "message" to if (enabled) null else "disabled by server",
            "refreshAfterSec" to 300,
            "slsEnabled" to true,
            "rid" to hex(8),
        ))
    }

    private fun enter(model: String, body: JsonObject): MockResponse {
        val ticket = (body["ticket"] as? JsonPrimitive)?.content
        if (ticket.isNullOrBlank()) throw ApiError(400, TICKET_INVALID, "ticket is required")
        val maxSec = (body["maxExperienceTimeSec"] as? JsonPrimitive)?.intOrNull
        if (maxSec != null && maxSec <= 0) throw ApiError(400, BAD_REQUEST, "maxExperienceTimeSec must be positive")
        val id = "et_" + hex(16)
        val channelId = "ch_" + id.takeLast(12)
        val rtc = RtcGrant(channelId, "u_" + hex(6), hex(8), System.currentTimeMillis() / 1000 + 86_400)
        val travel = StubTravel(
            encryptedTravelId = id,
            encryptedWorldId = "ew_" + sha256Hex(ticket).take(16),
            ticket = ticket,
            model = model,
            mode = "wander",
            maxExperienceTimeSec = maxSec,
            userAgent = (body["userAgent"] as? JsonPrimitive)?.content,
            rtc = rtc,
        )
        synchronized(travels) { travels[id] = travel }
        return envelope(obj(
            "encryptedTravelId" to id,
            "encryptedWorldId" to travel.encryptedWorldId,
            "mode" to travel.mode,
            "rtcConfig" to rtc.toJson(),
            "version" to "1",
            "aspectRatio" to "16:9",
            "noStreamAutoEndTimeoutSec" to noStreamAutoEndTimeoutSec,
            "maxExperienceTimeSec" to maxSec,
            "creationModel" to "simple",
        ))
    }

    private fun change(body: JsonObject, step: (StubTravel) -> Unit): MockResponse {
        val travel = find(body)
        step(travel)
        return envelope(obj("encryptedTravelId" to travel.encryptedTravelId, "status" to travel.status))
    }

    private fun rewind(body: JsonObject): MockResponse {
        val travel = find(body)
        val to = (body["rewindToSec"] as? JsonPrimitive)?.doubleOrNull
            ?: throw ApiError(400, BAD_REQUEST, "rewindToSec is required")
        val resumedAt = travel.rewind(to)
        return envelope(obj(
            "encryptedTravelId" to travel.encryptedTravelId,
            "status" to travel.status,
            "resumedAtSec" to resumedAt,
        ))
    }

    private fun end(body: JsonObject): MockResponse {
        val travel = find(body)
        travel.end((body["failCode"] as? JsonPrimitive)?.content)
        return envelope(obj(
            "encryptedTravelId" to travel.encryptedTravelId,
            "status" to travel.status,
            "endedAt" to travel.endedAt,
            "durationSec" to travel.durationSec,
            "errorCode" to travel.failCode,
            "errorMessage" to travel.failCode?.let { "ended by client with $it" },
        ))
    }

    private fun sendInstruct(body: JsonObject): MockResponse {
        val travel = find(body)
        val content = required(body, "content")
        val accepted = travel.instruct(content)
        return envelope(obj(
            "encryptedTravelId" to travel.encryptedTravelId,
            "content" to content,
            "accepted" to accepted,
        ))
    }

    private fun status(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val id = url.queryParameter("encryptedTravelId")
            ?: throw ApiError(400, BAD_REQUEST, "encryptedTravelId is required")
        val travel = travel(id) ?: throw ApiError(404, TRAVEL_NOT_FOUND, "no travel $id")
        travel.reportClientStream(url.queryParameter("clientStreamStatus"), url.queryParameter("clientStreamStatusTimeMs")?.toLongOrNull())
        return envelope(travel.statusJson())
    }

    private fun find(body: JsonObject): StubTravel {
        val id = required(body, "encryptedTravelId")
        return travel(id) ?: throw ApiError(404, TRAVEL_NOT_FOUND, "no travel $id")
    }

    private fun parse(body: String): JsonObject =
        runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrNull()
            ?: throw ApiError(400, BAD_REQUEST, "body is not a JSON object")

    private fun required(body: JsonObject, key: String): String =
        (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw ApiError(400, BAD_REQUEST, "$key is required")

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    internal class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

    companion object {
        const val TICKET_INVALID = 102001
        const val TRAVEL_NOT_FOUND = 102002
        const val STATE_CONFLICT = 102003
        const val BAD_REQUEST = 102004
        const val NOT_FOUND = 102005

        /** RTC app the rtcConfig names, and the key its token is made with (the RTC stand-in may check it). */
        const val RTC_APP_ID = "stub-rtc-app"
        const val RTC_APP_KEY = "stub-rtc-app-key"

        /** The RTC token: hex SHA-256 of appId, appKey, channelId, userId, nonce and timestamp joined. */
        fun rtcToken(appId: String, channelId: String, userId: String, nonce: String, timestamp: Long): String =
            sha256Hex(appId + RTC_APP_KEY + channelId + userId + nonce + timestamp)

        internal fun sha256Hex(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/** The channel grant of one travel, sent as rtcConfig with its token packed (Base64 JSON) as the SDK reads it. */
class RtcGrant(val channelId: String, val userId: String, val nonce: String, val timestamp: Long) {
    val appId: String = ApiService.RTC_APP_ID
    val token: String = ApiService.rtcToken(appId, channelId, userId, nonce, timestamp)
    val role: String = "pub"

    internal fun toJson(): JsonObject {
        val packed = obj(
            "appid" to appId, "channelid" to channelId, "userid" to userId,
            "nonce" to nonce, "timestamp" to timestamp, "token" to token,
        )
        return obj(
            "appId" to appId,
            "channelId" to channelId,
            "userId" to userId,
            "token" to Base64.getEncoder().encodeToString(packed.toString().toByteArray()),
            "nonce" to nonce,
            "timestamp" to timestamp,
            "role" to role,
        )
    }
}

/**
 * One travel. Status: running after enter-travel, paused, running again, then completed (or failed
 * when ended with a failCode, or completed once maxExperienceTimeSec of play time passed).
 * elapsedSec is the playhead: play time excluding pauses, moved back by rewind.
 */
class StubTravel internal constructor(
    val encryptedTravelId: String,
    val encryptedWorldId: String,
    val ticket: String,
    val model: String,
    val mode: String,
    val maxExperienceTimeSec: Int?,
    val userAgent: String?,
    val rtc: RtcGrant,
) {
    val createdAtMs: Long = System.currentTimeMillis()
    private var statusValue = "running"
    private var playheadSec = 0.0
    private var markMs = createdAtMs
    private var endedAtMs: Long? = null
    private val instructList = mutableListOf<String>()

    var failCode: String? = null
        private set
    var clientStreamStatus: String? = null
        private set
    var clientStreamStatusTimeMs: Long? = null
        private set

    val status: String get() = synchronized(this) { settle(); statusValue }
    val elapsedSec: Double get() = synchronized(this) { settle(); playhead(System.currentTimeMillis()) }
    val instructs: List<String> get() = synchronized(this) { instructList.toList() }
    val createdAt: String get() = iso(createdAtMs)
    val endedAt: String? get() = synchronized(this) { settle(); endedAtMs?.let(::iso) }
    val durationSec: Int? get() = synchronized(this) { settle(); endedAtMs?.let { ((it - createdAtMs) / 1000).toInt() } }

    private fun playhead(now: Long): Double =
        if (statusValue == "running") playheadSec + (now - markMs) / 1000.0 else playheadSec

    /** Ends a running travel whose play time reached maxExperienceTimeSec, at the moment it did. */
    private fun settle() {
        val max = maxExperienceTimeSec ?: return
        if (statusValue != "running") return
        val now = System.currentTimeMillis()
        if (playhead(now) < max) return
        endedAtMs = markMs + ((max - playheadSec) * 1000).toLong()
        playheadSec = max.toDouble()
        statusValue = "completed"
    }

    private fun mark(now: Long) {
        playheadSec = playhead(now)
        markMs = now
    }

    private fun expect(vararg states: String) {
        settle()
        if (statusValue !in states) {
            throw ApiService.ApiError(409, ApiService.STATE_CONFLICT, "travel is $statusValue")
        }
    }

    internal fun pause() = synchronized(this) {
        expect("running")
        mark(System.currentTimeMillis())
        statusValue = "paused"
    }

    internal fun resume() = synchronized(this) {
        expect("paused")
        markMs = System.currentTimeMillis()
        statusValue = "running"
    }

    /** Moves the playhead back to [toSec] (not past the current one) and plays on from there. */
    internal fun rewind(toSec: Double): Double = synchronized(this) {
        expect("running", "paused")
        val now = System.currentTimeMillis()
        mark(now)
        if (toSec < 0 || toSec > playheadSec) {
            throw ApiService.ApiError(400, ApiService.BAD_REQUEST, "rewindToSec must be within 0..$playheadSec")
        }
        playheadSec = toSec
        statusValue = "running"
        toSec
    }

    internal fun end(code: String?) = synchronized(this) {
        settle()
        if (endedAtMs != null) return@synchronized
        val now = System.currentTimeMillis()
        mark(now)
        endedAtMs = now
        failCode = code?.takeIf { it.isNotBlank() }
        statusValue = if (failCode != null) "failed" else "completed"
    }

    /** Keeps the instruction of a travel that hasn't ended; blank content isn't accepted. */
    internal fun instruct(content: String): Boolean = synchronized(this) {
        expect("running", "paused")
        content.isNotBlank().also { if (it) instructList += content }
    }

    internal fun reportClientStream(status: String?, timeMs: Long?) = synchronized(this) {
        if (status != null) clientStreamStatus = status
        if (timeMs != null) clientStreamStatusTimeMs = timeMs
    }

    internal fun statusJson(): JsonObject = synchronized(this) {
        settle()
        val now = System.currentTimeMillis()
        obj(
            "encryptedTravelId" to encryptedTravelId,
            "status" to statusValue,
            "rtcStatus" to when (statusValue) {
                "running" -> "streaming"
                "paused" -> "paused"
                else -> "finished"
            },
            "mode" to mode,
            "createdAt" to iso(createdAtMs),
            "startedAt" to iso(createdAtMs),
            "elapsedSec" to playhead(now),
            "currentScriptRevision" to instructList.size,
            "metadata" to obj("clientStreamStatus" to clientStreamStatus),
            "errorCode" to failCode,
            "errorMessage" to failCode?.let { "ended by client with $it" },
        )
    }

    override fun toString(): String = "StubTravel($encryptedTravelId, status=$status, elapsedSec=$elapsedSec)"

    private companion object {
        fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()
    }
}
