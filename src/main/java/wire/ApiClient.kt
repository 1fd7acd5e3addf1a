/*
 * Sends JSON requests to the model service and turns the replies into typed results or SDKError.
 * Typed calls such as sendInstruct, startTravel and fetchFeatureGate go through post, which
 * encodes the body, builds a URL under openapi/v1 and adds the bearer token; getTravelStatus does
 * the same as a GET with query parameters. Both hand off to execute, which holds one Mutex for the
 * whole exchange and runs HttpCallExecutor on the IO dispatcher, so each client sends its requests
 * one at a time. decode unwraps replies, errorFor maps failed statuses, and enqueue bridges OkHttp
 * callbacks to coroutine suspension with cancellation.
 */
package wire

import app.state.SharedState
import app.travel.ClientIdentity
import cn.zalterio.opensdk.SDKConfig
import cn.zalterio.opensdk.SDKError
import logging.ZalteRioLogger
import telemetry.Detail
import telemetry.DisconnectReason
import telemetry.EventName
import telemetry.EventRole
import telemetry.SafeDiagnosticEvent
import telemetry.Severity
import telemetry.TelemetryRecorder
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class ApiClient(
    config: SDKConfig,
    userAgent: String,
    val httpClient: OkHttpClient,
    private val modelUrl: okhttp3.HttpUrl,
    private val telemetry: TelemetryRecorder,
) {
    /**
     * ignoreUnknownKeys lets replies carry fields the wire types lack. With explicitNulls off,
     * null properties are left out of encoded bodies, so a null userAgent or maxExperienceTimeSec
     * is omitted instead of being sent as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Locked in execute around the entire call, so a slow request delays every later request from
     * this client.
     */
    private val mutex = Mutex()
    /**
     * A blank user agent becomes null, so the json settings above drop it from request bodies.
     */
    val userAgent = userAgent.takeIf { it.isNotBlank() }

    init {
        ZalteRioLogger.debug("http.client.created") { baseUrlSummary }
    }

    /**
     * Computed on each read with no backing field, so the init block above can use it even though
     * it is declared later.
     */
    private val baseUrlSummary: String
        get() = "baseUrl=$modelUrl"

    /**
     * Fields are sanitized by JsonUtils before encoding. In this class its output only feeds log
     * text and sanitizeBody; post encodes request bodies directly.
     */
    fun encodeJson(element: JsonElement): String =
        json.encodeToString(JsonElement.serializer(), JsonUtils.sanitizeFields(element))

    /**
     * APIs in unloggedApis, currently getTravelStatus, produce no telemetry. A non-null errorCode
     * marks a failed call and raises both severity and detail level.
     */
    fun recordResult(api: String, responseMeta: ResponseMeta, elapsedMs: Long, errorCode: Int?, disconnect: DisconnectReason?) {
        if (api in unloggedApis) return
        telemetry.recordEvent {
            // Only ids, status, codes and latency go into the event; no body text is passed.
            SafeDiagnosticEvent(
                event = EventName.B,
                severity = if (errorCode != null) Severity.Error else Severity.Info,
                safetyLevel = if (errorCode != null) Detail.Full else Detail.Basic,
                role = EventRole.Diagnostic,
                api = api,
                requestId = responseMeta.requestId,
                httpStatus = responseMeta.httpStatus,
                errorCode = errorCode?.toString(),
                latencyMs = elapsedMs,
                disconnectReason = disconnect)
        }
    }

    /**
     * Picks the code in this order: a non-zero envelope code other than 401, then HTTP 401 as
     * 101002, then 106003 for any decodable envelope. Non-JSON text gives 101002 for 401 and
     * 106003 otherwise, with the raw text prefixed by the status. For example, status 500 with
     * {"output":{"code":"40001"}} yields SDKError(40001, parsed), while status 401 with
     * {"code":401} falls through to 101002.
     */
    fun errorFor(status: Int, text: String): SDKError {
        val parsed = runCatching { json.parseToJsonElement(text) }.getOrNull()
            ?: return if (status == 401) SDKError(101002, "HTTP 401: $text")
            else SDKError(106003, "HTTP $status: $text")
        val envelope = runCatching {
            val inner = (parsed as? JsonObject)?.get("output") ?: parsed
            json.decodeFromJsonElement(ApiEnvelope.serializer(JsonElement.serializer()), inner)
        }.getOrNull()
        // The code may be a JSON number or a numeric string; JsonNull or non-numeric text gives
        // null here.
        val code = (envelope?.code as? JsonPrimitive)?.content?.toIntOrNull()
        return when {
            code != null && code != 0 && code != 401 -> SDKError(code, parsed)
            status == 401 -> SDKError(101002, parsed)
            envelope != null -> SDKError(106003, parsed)
            else -> SDKError(106003, "HTTP $status: $text")
        }
    }

    /**
     * Returns the sanitized JSON form of text. If text is not JSON, it returns a placeholder that
     * carries only the UTF-8 byte count. For example, the non-JSON "héllo" becomes <non-json-body
     * bytes=6>.
     */
    fun sanitizeBody(text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8).size
        return runCatching { encodeJson(json.parseToJsonElement(text)) }
            .getOrDefault("<non-json-body bytes=$bytes>")
    }

    /**
     * Unwraps a reply in stages, and each failure throws SDKError. Unparsable text or an
     * undecodable envelope gives 106002. A missing or non-integer code gives 106003. A non-zero
     * code is thrown as the error code itself. Missing data, or data that does not fit serializer,
     * gives 106002. Only code 0 with data reaches the typed result:
     * {"output":{"code":"0","data":{...}}} decodes the inner data.
     */
    internal fun <T> decode(text: String, serializer: KSerializer<T>): T {
        val parsed = try {
            json.parseToJsonElement(text)
        } catch (e: SerializationException) {
            throw SDKError(106002, text)
        }

        // Taken before unwrapping so the logs show whether the gateway wrapper was present.
        val hasOutput = (parsed as? JsonObject)?.containsKey("output") == true
        // The request id is searched in the full body, before unwrapping, and "-" is used when
        // none is found.
        val requestId = JsonUtils.extractRequestId(parsed) ?: "-"
        // Gateway-wrapped responses carry the envelope under "output".
        val actual = (parsed as? JsonObject)?.get("output") ?: parsed
        val envelope = try {
            json.decodeFromJsonElement(ApiEnvelope.serializer(JsonElement.serializer()), actual)
        } catch (e: SerializationException) {
            throw SDKError(106002, parsed)
        }

        val code = (envelope.code as? JsonPrimitive)?.content?.toIntOrNull()
        if (code == null) {
            ZalteRioLogger.error("http.envelope.gateway_error") { gatewaySummary(envelope, requestId, hasOutput, parsed) }
            throw SDKError(106003, parsed)
        }

        ZalteRioLogger.verbose("http.envelope") { envelopeSummary(code, hasOutput, envelope) }
        if (code != 0) {
            ZalteRioLogger.error("http.envelope.error") { errorSummary(code, envelope, requestId, hasOutput, parsed) }
            throw SDKError(code, parsed)
        }

        val data = envelope.data ?: throw SDKError(106002, parsed)
        return try {
            json.decodeFromJsonElement(serializer, data)
        } catch (e: SerializationException) {
            ZalteRioLogger.warn("http.envelope.parse_failed", error = e) { serializationSummary(requestId, hasOutput, data) }
            throw SDKError(106002, data)
        }
    }

    /**
     * The body is encoded before the lock is taken. If no token is stored, withAuth throws
     * SDKError(101001) before any network work starts.
     */
    internal suspend fun <B, T> post(
        api: String,
        path: String,
        body: B,
        bodySerializer: KSerializer<B>,
        responseSerializer: KSerializer<T>,
    ): T {
        val bodyText = json.encodeToString(bodySerializer, body)
        ZalteRioLogger.debug("api.call") { apiCallMessage(api, bodyText) }
        // path is trimmed of slashes and appended as encoded segments after openapi/v1, so
        // "/travels/send-instruct" and "travels/send-instruct" give the same URL. Callers must
        // pass segments that are already encoded.
        val request = Request.Builder()
            .url(modelUrl.newBuilder().addEncodedPathSegments("openapi/v1").addEncodedPathSegments(path.trim('/')).build())
            .post(bodyText.toRequestBody(jsonMediaType))
            .withAuth()
            .build()
        return execute(api, request, responseSerializer)
    }

    /**
     * Works like post but sends a GET. addQueryParameter encodes each query value, and
     * recordResult skips telemetry for this api name.
     */
    internal suspend fun <T> getTravelStatus(query: Map<String, String>, serializer: KSerializer<T>): T {
        ZalteRioLogger.debug("api.call") { apiCallMessage("getTravelStatus", query) }
        val url = modelUrl.newBuilder()
            .addEncodedPathSegments("openapi/v1")
            .addEncodedPathSegments("travels/status")
            .build()
            .newBuilder().apply {
                query.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()
        val request = Request.Builder()
            .url(url)
            .get()
            .withAuth()
            .build()
        return execute("getTravelStatus", request, serializer)
    }

    /**
     * call and request below add nothing to post; they only rename its parameters.
     */
    internal suspend fun <B, T> call(
        operation: String,
        path: String,
        body: B,
        requestSerializer: KSerializer<B>,
        responseSerializer: KSerializer<T>,
    ): T = post(operation, path, body, requestSerializer, responseSerializer)

    internal suspend fun <B, T> request(
        operation: String,
        endpoint: String,
        body: B,
        encodeRequest: KSerializer<B>,
        decodeResponse: KSerializer<T>,
    ): T = post(operation, endpoint, body, encodeRequest, decodeResponse)

    internal suspend fun sendInstruct(encryptedTravelId: String, content: String): SendInstructWireData {
        return post(
            api = "sendInstruct",
            path = "travels/send-instruct",
            body = SendInstructRequest(
                encryptedTravelId = encryptedTravelId,
                content = content,
                userAgent = userAgent),
            bodySerializer = SendInstructRequest.serializer(),
            responseSerializer = SendInstructWireData.serializer())
    }

    /**
     * A null maxExperienceTimeSec is left out of the body under the json settings.
     */
    internal suspend fun startTravel(
        ticket: String,
        maxExperienceTimeSec: Int?,
    ): StartTravelWire {
        return post(
            api = "startTravel",
            path = "travels/enter-travel",
            body = StartTravelRequest(
                ticket = ticket,
                maxExperienceTimeSec = maxExperienceTimeSec,
                userAgent = userAgent),
            bodySerializer = StartTravelRequest.serializer(),
            responseSerializer = StartTravelWire.serializer())
    }

    internal suspend fun fetchFeatureGate(identity: ClientIdentity): FeatureGateWireData {
        return post(
            api = "fetchFeatureGate",
            path = "sdk/feature-gate",
            body = FeatureGateRequest(
                apiLevel = identity.apiLevel,
                deviceModel = identity.deviceModel,
                appId = identity.appId,
                appVersion = identity.appVersion,
                deviceId = identity.deviceId),
            bodySerializer = FeatureGateRequest.serializer(),
            responseSerializer = FeatureGateWireData.serializer())
    }

    /**
     * queuedAt is taken before waiting for the lock, so elapsedMs counts only the wait and not the
     * request.
     */
    private suspend fun <T> execute(api: String, request: Request, serializer: KSerializer<T>): T {
        val queuedAt = System.nanoTime()
        mutex.withLock {
            val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queuedAt)
            // queuedMs (elapsedMs) is time spent queued for the mutex; the executor logs it with
            // the request and measures the call itself from when it is sent.
            return withContext(Dispatchers.IO) {
                // HttpCallExecutor sends, decodes, records and maps IOExceptions (105005/106001),
                // and releases the call from the TravelOperationContext's ownership.
                HttpCallExecutor(request, this@ApiClient, serializer, api, elapsedMs).execute()
            }
        }
    }

    /**
     * Suspends until OkHttp answers. Without a TravelOperationContext in the coroutine, the call
     * is enqueued at once. With one, the enqueue is handed to its ownership as a
     * CallEnqueueAction, which enqueues only when invoked. The canceller is registered afterwards,
     * so cancelling the coroutine cancels the HTTP call on either path.
     */
    internal suspend fun enqueue(call: okhttp3.Call): okhttp3.Response =
        suspendCancellableCoroutine { continuation ->
            val context = continuation.context[TravelOperationContext]
            try {
                if (context == null) {
                    call.enqueue(ResponseCallback(continuation))
                } else {
                    context.ownership.enqueue(context, call, CallEnqueueAction(call, continuation))
                }
            } catch (e: CancellationException) {
                continuation.cancel(e)
            }
            continuation.invokeOnCancellation(CallCanceller(call))
        }

    /**
     * Uses the non-blank x-dashscope-requestid header first, then a request id found in the body
     * JSON, then "-".
     */
    fun responseRequestId(response: okhttp3.Response, text: String): String =
        response.header("x-dashscope-requestid")?.takeIf { it.isNotBlank() }
            ?: runCatching { json.parseToJsonElement(text) }.getOrNull()?.let { JsonUtils.extractRequestId(it) }
            ?: "-"

    /**
     * header replaces any earlier value, and Content-Type is set on GET requests too. The token is
     * read for each request, so a changed token applies from the next request on.
     */
    private fun Request.Builder.withAuth(): Request.Builder {
        header("Accept", "application/json")
        header("Content-Type", "application/json")
        val token = SharedState.getCurrentToken()
        if (token.isNullOrBlank()) {
            ZalteRioLogger.error("http.auth.missing")
            throw SDKError(101001)
        }
        header("Authorization", "Bearer $token")
        return this
    }

    /**
     * body is always JSON here, because it was just encoded by post. It is re-encoded through
     * encodeJson so sanitized fields are what gets logged.
     */
    private fun apiCallMessage(api: String, body: String): String =
        "api=$api, params=${encodeJson(json.parseToJsonElement(body))}"

    private fun apiCallMessage(api: String, query: Map<String, String>): String =
        "api=$api, params=$query"

    /**
     * Logs only whether data is present, not its contents.
     */
    private fun envelopeSummary(code: Int, gatewayWrapped: Boolean, envelope: ApiEnvelope<JsonElement>): String =
        "code=$code, gatewayWrapped=$gatewayWrapped, hasData=${envelope.data != null}"

    /**
     * A code that is not a JSON primitive, such as an object, is logged with toString. The body is
     * sanitized and cut to 2000 characters.
     */
    private fun gatewaySummary(
        envelope: ApiEnvelope<JsonElement>,
        requestId: String,
        gatewayWrapped: Boolean,
        body: JsonElement,
    ): String =
        "code=${((envelope.code as? JsonPrimitive)?.content ?: envelope.code.toString())}, " +
            "reqId=$requestId, gatewayWrapped=$gatewayWrapped, body=${encodeJson(body).take(2000)}"

    /**
     * Logs only whether a message exists, which keeps its text out of the log.
     */
    private fun errorSummary(
        code: Int,
        envelope: ApiEnvelope<JsonElement>,
        requestId: String,
        gatewayWrapped: Boolean,
        body: JsonElement,
    ): String =
        "code=$code, messagePresent=${!envelope.message.isNullOrBlank()}, reqId=$requestId, " +
            "gatewayWrapped=$gatewayWrapped, body=${encodeJson(body).take(2000)}"

    private fun serializationSummary(requestId: String, gatewayWrapped: Boolean, data: JsonElement): String =
        "reason=serialization, reqId=$requestId, gatewayWrapped=$gatewayWrapped, data=${encodeJson(data).take(2000)}"

    /**
     * If the continuation is already cancelled when the response arrives, the lambda closes the
     * response so its body is released.
     */
    private class ResponseCallback(
        private val continuation: CancellableContinuation<Response>,
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response) { response.close() }
        }
    }

    /**
     * Behaves the same as ResponseCallback, but is wrapped as a function so the enqueue can run
     * later.
     */
    private data class CallEnqueueAction(
        private val call: Call,
        private val continuation: CancellableContinuation<Response>,
    ) : () -> Unit {
        override fun invoke() =
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response) { response.close() }
                }
            })
    }

    /**
     * Calls Call.cancel when the coroutine is cancelled, which aborts the request whether it is
     * queued or in flight.
     */
    private data class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) = call.cancel()
    }

    companion object {
        val unloggedApis = setOf("getTravelStatus")
        @JvmField
        val sensitiveKeys = setOf(
            "ticket", "content", "instruct_content", "instructContent", "prompt",
            "message", "errorMessage", "error_message", "translation",
            "rotation", "interaction", "token", "appId", "channelId", "userId", "nonce",
            "channel", "uid", "playUrl", "bgmUrl", "firstFrame", "rid",
        )
        /**
         * toRequestBody encodes request text with this charset, utf-8.
         */
        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }
}
