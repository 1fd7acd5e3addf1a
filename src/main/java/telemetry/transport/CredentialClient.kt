/*
 * Requests short-lived upload credentials from a token service and turns the JSON reply into a
 * credential bound to an approved upload target. requestCredential checks the ticket and endpoint
 * before any network traffic and returns a fixed NoCredential call when a check fails. Otherwise
 * it posts the ticket and client id as JSON, and passes parseCredential as the parser for the
 * response body. parseCredential accepts either a bare reply or one wrapped in a data envelope. It
 * then rejects blank keys, an unreadable or nearly expired expiry, and any target that the policy
 * refuses.
 */
package telemetry.transport

import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

public class CredentialClient(
    private val endpoint: HttpUrl,
    private val targetPolicy: TargetPolicy,
    private val responseDecoder: WireJsonHolder,
    private val allowedStsHosts: Set<String>,
    private val clientId: String,
) {
    private val clock: UploadDefaults = UploadDefaults.instance
    private val client: OkHttpClient = run {
        // One dispatcher per instance lets only one request from this client run at a time, the 10
        // s timeout covers the whole call, and OkHttp does not quietly retry failed connections.
        val dispatcher = Dispatcher().apply { maxRequests = 1; maxRequestsPerHost = 1 }
        OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .callTimeout(10_000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
    public fun requestCredential(ticket: String): UploadCall<UploadResult> {
        val host = endpoint.host.lowercase()
        // Allowed hosts are lowercased, so the set may be given in any case, but the host must
        // match one entry exactly, so a subdomain of an allowed host fails.
        val allowed = allowedStsHosts.map { it.lowercase() }
        // A blank ticket, plain HTTP, an unlisted host, user info in the URL or a fragment all end
        // the call here, without a request being built.
        if (
            ticket.isBlank() ||
            !endpoint.isHttps ||
            host !in allowed ||
            endpoint.username.isNotEmpty() ||
            endpoint.password.isNotEmpty() ||
            endpoint.fragment != null
        ) {
            return ConstantUploadCall(NoCredential)
        }
        val body = json.encodeToString(StsRequest(ticket, clientId))
            .toRequestBody(JsonMediaType)
        val request = Request.Builder().url(endpoint).post(body).build()
        return OkHttpUploadCall(client.newCall(request)) { responseBody -> parseCredential(responseBody) }
    }

    private fun parseCredential(body: String): UploadResult {
        val decoded = try {
            val parsed = responseDecoder.json.parseToJsonElement(body)
            // An object with a "data" key is read as an envelope, which succeeds only when
            // isSuccess is exactly true and data is non-null; anything else is decoded as a bare
            // response.
            val wire = if (parsed is JsonObject && "data" in parsed) {
                val envelope = responseDecoder.json.decodeFromJsonElement(StsEnvelopeWire.serializer(), parsed)
                if (envelope.isSuccess != true) return NoCredential
                envelope.data ?: return NoCredential
            } else {
                responseDecoder.json.decodeFromJsonElement(StsResponseWire.serializer(), parsed)
            }
            DecodedStsResponse(
                wire.accessKeyId,
                wire.accessKeySecret,
                wire.securityToken,
                wire.expiration,
                wire.endpoint,
                wire.project,
                wire.logstore,
            )
        } catch (e: SerializationException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } ?: return NoCredential
        if (
            decoded.accessKeyId.isBlank() ||
            decoded.accessKeySecret.isBlank() ||
            decoded.securityToken.isBlank()
        ) {
            return NoCredential
        }
        val expiresAt = parseExpiration(decoded.expiration)
            ?: return NoCredential
        // The credential must stay valid for more than 30 s: with now at 1_000_000, an expiry of
        // 1_030_000 is rejected and 1_030_001 is kept.
        if (expiresAt <= System.currentTimeMillis() + 30_000) return NoCredential
        // Only a target the policy accepts goes into the credential; the endpoint, project and
        // logstore from the reply are never used unchecked.
        return when (val validation = targetPolicy.validate(decoded.endpoint, decoded.project, decoded.logstore)) {
            is TargetAccepted -> CredentialSuccess(
                TelemetryCredential(
                    decoded.accessKeyId,
                    decoded.accessKeySecret,
                    decoded.securityToken,
                    expiresAt,
                    validation.target,
                ),
            )
            TargetRejected -> NoCredential
        }
    }

    private companion object {
        @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
        val json = Json {
            // A null field, such as an absent region, is left out of the request body. Fields with
            // defaults are still written.
            explicitNulls = false
            encodeDefaults = true
        }
        val JsonMediaType = "application/json; charset=utf-8".toMediaType()
    }
}
