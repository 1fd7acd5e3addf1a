/*
 * Posts blocks to the main thread through a handler it creates on first use, and reports false
 * when no main looper is available.
 */
package app.travel

import android.os.Handler
import android.os.Looper

internal class MainThreadPoster {
    /**
     * If getMainLooper throws, the handler stays null. PUBLICATION mode lets racing threads each
     * build one, but only the first one is kept.
     */
    private val mainHandler: Handler? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        runCatching { Looper.getMainLooper() }
            .getOrNull()
            ?.let(::Handler)
    }

    fun post(block: () -> Unit): Boolean {
        val handler = mainHandler ?: return false
        return handler.post(block)
    }
}
