/*
 * Turns a credential and an encoded batch into an upload call. Expired credentials and signing
 * failures each give a fixed-result call without touching the network. Otherwise the signed
 * request's path, body and headers are moved onto an OkHttp POST against the credential's base URL
 * and wrapped with the uploader's timeout handling.
 */
package telemetry2

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import telemetry.transport.ConstantUploadCall
import telemetry.transport.EncodedSlsBatch
import telemetry.transport.ExpiredCredential
import telemetry.transport.OkHttpUploadCallWithTimeout
import telemetry.transport.PermanentFailureStatus
import telemetry.transport.SlsRequestSigner
import telemetry.transport.TelemetryCredential
import telemetry.transport.TelemetryResponse
import telemetry.transport.TimeUtils
import telemetry.transport.UploadCall
import telemetry.transport.UploadClient

internal class UploadCallAdapter(private val uploader: UploadClient) {
    fun newUploadCall(credential: TelemetryCredential, batch: EncodedSlsBatch): UploadCall<TelemetryResponse> {
        // A credential expiring exactly now already counts as expired.
        if (credential.expiresAtMillis <= System.currentTimeMillis()) {
            return ConstantUploadCall(ExpiredCredential)
        }

        // Any RuntimeException from signing becomes a permanent failure rather than propagating.
        val request = try {
            SlsRequestSigner.buildSignedRequest(
                credential = credential,
                batch = batch,
                dateHeaderValue = TimeUtils.formatRfc7231GmtTimestamp(System.currentTimeMillis()),
            )
        } catch (e: RuntimeException) {
            return ConstantUploadCall(PermanentFailureStatus.instance)
        }

        // Keeps the base URL's scheme and host but takes the signed path and drops any query.
        val url = credential.target.uploadBaseUrl.newBuilder()
            .encodedPath(request.path)
            .query(null)
            .build()
        val okRequest = Request.Builder()
            .url(url)
            .post(request.body.toRequestBody(UploadClient.ProtobufMediaType))
            .apply { request.headers.forEach { (name, value) -> header(name, value) } }
            .build()
        return OkHttpUploadCallWithTimeout(uploader.client.newCall(okRequest), uploader)
    }
}
