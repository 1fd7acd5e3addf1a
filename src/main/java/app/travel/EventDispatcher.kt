/*
 * Fans out travel status changes and SDK errors to a thread-safe set of registered listeners,
 * delivering callbacks on the Android main thread where possible. Both emit methods log first,
 * then hand a loop over the listeners to runOnMainThread, which runs it inline or posts it through
 * the MainThreadPoster. A listener that throws is logged and skipped, so later listeners still
 * receive the event.
 */
package app.travel

import android.os.Looper
import cn.zalterio.opensdk.ZalteRioListener
import cn.zalterio.opensdk.LogLevel
import cn.zalterio.opensdk.SDKError
import cn.zalterio.opensdk.TravelStatusValue
import java.util.concurrent.CopyOnWriteArraySet
import logging.ZalteRioLogger

internal class EventDispatcher(
    private val mainThread: MainThreadPoster = MainThreadPoster(),
) {
    /**
     * Copy-on-write set: adding a listener twice keeps one entry, and each loop iterates a
     * snapshot, so add or remove calls made from inside a callback do not disturb delivery in
     * progress.
     */
    private val listeners = CopyOnWriteArraySet<ZalteRioListener>()

    fun addListener(listener: ZalteRioListener) {
        listeners.add(listener)
        ZalteRioLogger.log(LogLevel.VERBOSE, "event.listener.added", null) { "count=${listeners.size}" }
    }

    fun removeListener(listener: ZalteRioListener) {
        listeners.remove(listener)
        ZalteRioLogger.log(LogLevel.VERBOSE, "event.listener.removed", null) { "count=${listeners.size}" }
    }

    fun emitStatus(status: TravelStatusValue) {
        ZalteRioLogger.log(LogLevel.DEBUG, "event.status.emit", null) {
            "status=${status.rawValue}, listenerCount=${listeners.size}"
        }
        // The set is read when the block runs rather than when emit is called, so a posted block
        // reaches the listeners registered at that later moment.
        runOnMainThread {
            for (listener in listeners) {
                try {
                    listener.onStatusChanged(status)
                } catch (cause: Throwable) {
                    ZalteRioLogger.log(
                        LogLevel.WARN,
                        "event.listener.threw",
                        cause,
                    ) { "callback=onStatusChanged" }
                }
            }
        }
    }

    fun emitError(error: SDKError) {
        ZalteRioLogger.warn("event.error.emit") {
            "code=${error.code}, listenerCount=${listeners.size}, summary=${ZalteRioLogger.describeError(error)}"
        }
        runOnMainThread {
            for (listener in listeners) {
                try {
                    listener.onError(error)
                } catch (cause: Throwable) {
                    ZalteRioLogger.log(
                        LogLevel.WARN,
                        "event.listener.threw",
                        cause,
                    ) { "callback=onError" }
                }
            }
        }
    }

    private fun runOnMainThread(block: () -> Unit) {
        // Without a main looper the block runs on the calling thread; it also runs
        // inline when already on the main thread or when posting fails.
        val mainLooper = runCatching { Looper.getMainLooper() }.getOrNull()
        val onMainThread = mainLooper == null || runCatching { Looper.myLooper() }.getOrNull() == mainLooper
        if (onMainThread || !mainThread.post(block)) {
            block()
        }
    }
}
