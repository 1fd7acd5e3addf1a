/*
 * Holds one OkHttp client that runs only one request at a time, with a 10 s limit on the whole
 * call and no automatic connection retry. It also maps HTTP status codes to telemetry responses.
 */
package telemetry.transport

import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

public class UploadClient {
    public val clock: UploadDefaults = UploadDefaults.instance
    public val client: OkHttpClient = run {
        val dispatcher = Dispatcher().apply { maxRequests = 1; maxRequestsPerHost = 1 }
        OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .callTimeout(10_000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Any 2xx acknowledges, and 401 or 403 mean the credential expired. 408, 429 and any 5xx are
     * retryable, and 503, for example, is a server failure. 413, 400 and 404 have their own
     * results, and any other code, such as 302, is a permanent failure.
     */
    public fun classifyResponse(status: Int): TelemetryResponse = when (status) {
        in 200..299 -> AckStatus.instance
        401, 403 -> ExpiredCredential
        408 -> RetryableOutcome(FailureKind.Timeout)
        429 -> RetryableOutcome(FailureKind.RateLimited)
        in 500..Int.MAX_VALUE -> RetryableOutcome(FailureKind.Server)
        413 -> PayloadTooLargeStatus.instance
        400 -> SchemaRejectedStatus.instance
        404 -> NotFound
        else -> PermanentFailureStatus.instance
    }

    public companion object {
        public val ProtobufMediaType = "application/x-protobuf".toMediaType()
    }
}
