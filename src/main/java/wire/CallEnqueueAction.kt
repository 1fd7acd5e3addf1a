package wire

import okhttp3.Call
import okhttp3.Response

import kotlinx.coroutines.CancellableContinuation

// Enqueues the call and lets the callback resume the waiting continuation.
class CallEnqueueAction(
    private val call: Call,
    private val continuation: CancellableContinuation<Response>
) : () -> Unit {

    override fun invoke() {
        // An OkHttp Call runs once; invoking this action twice throws IllegalStateException.
        call.enqueue(ResponseCallback(continuation))
    }
}
