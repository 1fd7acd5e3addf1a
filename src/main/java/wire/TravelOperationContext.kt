/*
 * A coroutine context element that carries a TravelOwnership and an isCurrent check. Its started
 * flag becomes true once TravelOwnership.enqueue admits a call.
 */
package wire

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class TravelOperationContext(
    val ownership: TravelOwnership,
    val isCurrent: () -> Boolean,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TravelOperationContext>

    @Volatile
    var started: Boolean = false
}
