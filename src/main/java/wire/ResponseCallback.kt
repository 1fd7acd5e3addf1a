/*
 * Suspends a coroutine on an OkHttp asynchronous Call by acting as its Callback: a network failure
 * resumes the waiting continuation with the IOException, and a received Response resumes it with
 * that response.
 */
package wire

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ResponseCallback(private val continuation: CancellableContinuation<Response>) : Callback {
    override fun onFailure(call: Call, error: IOException) {
        // Skips resuming once the coroutine is cancelled or already completed.
        if (continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Close the response if the coroutine was cancelled before it could take it.
        continuation.resume(response, onCancellation = { _, value, _ -> value.close() })
    }
}
