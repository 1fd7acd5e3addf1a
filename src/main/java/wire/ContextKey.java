package wire;

import kotlin.coroutines.CoroutineContext;

/** Key for a coroutine context element. */
public final class ContextKey implements CoroutineContext.Key {
}
