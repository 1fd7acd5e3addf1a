/*
 * Sends one prepared OkHttp request, suspends for the response, decodes the body with the given
 * serializer and returns the decoded value. The flow is: create the call, await it through the
 * client, read and close the response, check the status, decode, record the outcome, log it, then
 * release the call. Each exit path detaches the call from any operation context in the coroutine.
 */
package wire

import cn.zalterio.opensdk.LogLevel
import cn.zalterio.opensdk.SDKError
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import logging.ZalteRioLogger
import okhttp3.Call
import okhttp3.Request
import telemetry.DisconnectReason
import kotlin.coroutines.coroutineContext

/**
 * 执行单个 HTTP 请求并产出一个 [T] 结果。
 *
 * 调用方负责构造好 OkHttp [request]，并传入反序列化策略 [serializer]；
 * 本类只负责：发 → 收 → 解码 → 记录 → 错误映射。
 *
 * [execute] 通过 [ApiClient.enqueue] 挂起等待 OkHttp 的响应；无论成功还是失败，
 * 结束时都会把 call 从当前协程上下文的 [TravelOperationContext] 中释放。
 */
internal class HttpCallExecutor<T>(
    private val request: Request,
    private val client: ApiClient,
    private val serializer: KSerializer<T>,
    private val apiName: String,
    private val queuedMs: Long,
) {

    @Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod", "LongMethod")
    suspend fun execute(): T {
        // The monotonic nanosecond clock feeds every elapsedMs value logged and recorded, so
        // wall-clock changes cannot distort timings.
        val start = System.nanoTime()
        val path = request.url.encodedPath
        val auth = request.header("Authorization") != null
        ZalteRioLogger.log(LogLevel.DEBUG, "http.request") {
            "method=${request.method}, path=$path, auth=$auth, queuedMs=$queuedMs"
        }
        // 收到响应前的占位：请求 ID 为 "-"，HTTP 状态码为空。
        var responseMeta = ResponseMeta(null, "-")
        // The call is created outside the try so that every catch branch can still release it.
        val call = client.httpClient.newCall(request)
        try {
            // Closing the response through use ensures that a throw inside the block, or an early
            // return of the text, still frees the connection; a missing body is read as an empty
            // string.
            val body = client.enqueue(call).use { response ->
                val text = response.body?.string() ?: ""
                // Status and request ID are stored here so that a failure later in decoding is
                // still recorded with real response metadata rather than the placeholder.
                responseMeta = ResponseMeta(response.code, client.responseRequestId(response, text))
                if (!response.isSuccessful) {
                    ZalteRioLogger.warn("http.response.failed") {
                        "method=${request.method}, path=$path, http=${response.code}, " +
                            "reqId=${responseMeta.requestId}, " +
                            "body=${client.sanitizeBody(text).take(2000)}, " +
                            "elapsedMs=${elapsedMillis(start)}"
                    }
                    throw client.errorFor(response.code, text)
                }
                ZalteRioLogger.log(LogLevel.DEBUG, "http.response") {
                    "method=${request.method}, path=$path, http=${response.code}, " +
                        "reqId=${responseMeta.requestId}, bytes=${text.length}, " +
                        "elapsedMs=${elapsedMillis(start)}"
                }
                text
            }
            // Decoding runs after the response is closed, so a decode failure goes to the catch
            // branches with the response already released.
            val result = client.decode(body, serializer)
            client.recordResult(apiName, responseMeta, elapsedMillis(start), null, null)
            ZalteRioLogger.log(LogLevel.DEBUG, "api.result") {
                val text = client.json.encodeToString(serializer, result)
                "api=$apiName, result=${client.encodeJson(client.json.parseToJsonElement(text))}"
            }
            // Success removes the call from the ownership set under its lock, while the failure
            // paths go through ownership.release instead.
            call.releaseFromOwnership()
            return result
        } catch (e: CancellationException) {
            call.releaseAfterFailure()
            throw e
        } catch (e: SDKError) {
            client.recordResult(apiName, responseMeta, elapsedMillis(start), e.code, null)
            call.releaseAfterFailure()
            throw e
        } catch (e: InterruptedIOException) {
            ZalteRioLogger.log(LogLevel.WARN, "http.timeout", e) {
                "method=${request.method}, path=$path"
            }
            client.recordResult(apiName, responseMeta, elapsedMillis(start), 105005, DisconnectReason.TimeoutDisconnect)
            call.releaseAfterFailure()
            throw SDKError(105005, e)
        } catch (e: IOException) {
            ZalteRioLogger.log(LogLevel.WARN, "http.network.failed", e) {
                "method=${request.method}, path=$path"
            }
            client.recordResult(apiName, responseMeta, elapsedMillis(start), 106001, DisconnectReason.ActiveDisconnect)
            call.releaseAfterFailure()
            throw SDKError(106001, e)
        } catch (t: Throwable) {
            call.releaseAfterFailure()
            throw t
        }
    }

    private suspend fun Call.releaseFromOwnership() {
        // This does nothing when the coroutine carries no TravelOperationContext.
        coroutineContext[TravelOperationContext]?.let { ctx ->
            synchronized(ctx.ownership) { ctx.ownership.calls.remove(this) }
        }
    }

    private suspend fun Call.releaseAfterFailure() {
        coroutineContext[TravelOperationContext]?.let { ctx ->
            ctx.ownership.release(this)
        }
    }

    /**
     * Integer conversion truncates, so 2,999,999 ns gives 2 ms.
     */
    private fun elapsedMillis(startNs: Long): Long = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

}
