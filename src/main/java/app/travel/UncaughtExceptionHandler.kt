/*
 * Acts as a coroutine exception handler that only logs. Every uncaught exception reaching it is
 * written at error level under runtime.coroutine.uncaught, with no further action.
 */
package app.travel

import cn.zalterio.opensdk.LogLevel
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import logging.ZalteRioLogger as SdkLogger

internal class UncaughtExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    SdkLogger.log(LogLevel.ERROR, "runtime.coroutine.uncaught", exception, LazyErrorLog(exception))
  }
}
