/*
 * Records the calls a travel operation enqueues, under its own lock. It throws
 * CancellationException instead of recording a call when it is not accepting or the context is no
 * longer current.
 */
package wire

import java.util.concurrent.CancellationException
import okhttp3.Call

internal class TravelOwnership {
    val calls = linkedSetOf<Call>()
    private var accepting = true

    @Synchronized
    fun enqueue(
        context: TravelOperationContext,
        call: Call,
        enqueue: () -> Unit,
    ) {
        if (!accepting || !context.isCurrent()) {
            throw CancellationException("Travel operation is no longer current")
        }
        // The call is recorded before enqueue() runs, so a later release finds it in the set.
        calls += call
        context.started = true
        enqueue()
    }

    @Synchronized
    fun release(call: Call) {
        calls -= call
    }
}
