/*
 * Sends log records to an optional handler and, when logcat output is switched on and the record's
 * level passes the threshold, to logcat. The threshold, the logcat switch and the handler are
 * volatile fields written one at a time by configure, so a log call running at the same moment may
 * see a mix of old and new values. The message lambda runs only when some destination will receive
 * the record, and failures from it, the handler or logcat are caught. Helper methods format errors
 * and mask secrets for safe inclusion in messages.
 */
package logging

import android.util.Log
import cn.zalterio.opensdk.ZalteRioLogHandler
import cn.zalterio.opensdk.LogLevel
import cn.zalterio.opensdk.LogRecord
import cn.zalterio.opensdk.SDKError

internal object ZalteRioLogger {
    /**
     * Threshold for logcat output only: NONE turns logcat off, but an installed handler still
     * receives records at every level.
     */
    @JvmField
    @Volatile
    var level: LogLevel = LogLevel.INFO

    @Volatile
    private var consoleEnabled: Boolean = false

    @Volatile
    var handler: ZalteRioLogHandler? = null
        /**
         * Only configure can replace the handler; null means records go to logcat alone.
         */
        private set

    fun configure(level: LogLevel, logcatEnabled: Boolean, handler: ZalteRioLogHandler?) {
        this.level = level
        this.consoleEnabled = logcatEnabled
        this.handler = handler
        // Runs after all three fields are set, so this record is already filtered by the new
        // settings.
        info("logger.configured") { describeConfig(level, logcatEnabled, handler) }
    }

    /** Whether logcat prints a record of [level]: the same check as in [log]. */
    fun isLevelEnabled(level: LogLevel): Boolean =
        consoleEnabled && this.level != LogLevel.NONE && level >= this.level

    /** Whether a record of [level] goes anywhere: to logcat, or to an installed handler. */
    fun shouldLog(level: LogLevel): Boolean = isLevelEnabled(level) || handler != null

    fun i(event: String, message: () -> String = { "" }) = info(event, message)

    /**
     * The message is passed by name because warn's second positional parameter is the throwable.
     */
    fun w(event: String, message: () -> String = { "" }) = warn(event, message = message)

    fun e(event: String, message: () -> String = { "" }) = error(event, null, message)

    fun verbose(event: String, message: () -> String = { "" }) {
        log(LogLevel.VERBOSE, event, null, message)
    }

    fun debug(event: String, message: () -> String = { "" }) {
        log(LogLevel.DEBUG, event, null, message)
    }

    fun info(event: String, message: () -> String = { "" }) {
        log(LogLevel.INFO, event, null, message)
    }

    fun warn(event: String, error: Throwable? = null, message: () -> String = { "" }) {
        log(LogLevel.WARN, event, error, message)
    }

    fun error(event: String, throwable: Throwable? = null, message: () -> String = { "" }) {
        log(LogLevel.ERROR, event, throwable, message)
    }

    /**
     * For SDKError, only the simple class name of raw is printed, never its contents; any other
     * throwable gives just its simple class name, such as IllegalStateException.
     */
    @JvmStatic
    fun describeError(error: Throwable): String = when (error) {
        is SDKError -> "SDKError(code=${error.code}, raw=${error.raw?.javaClass?.simpleName ?: "null"})"
        else -> error.javaClass.simpleName
    }

    fun describeConfig(
        level: LogLevel,
        consoleEnabled: Boolean,
        handler: ZalteRioLogHandler?,
    ): String =
        "level=${level.name}, logcat=$consoleEnabled, handler=${handler != null}, compileEnabled=true"

    fun describeForLog(error: Throwable): String = describeError(error)

    // Keeps only the last few characters of a sensitive value visible.
    fun maskSecret(value: String?): String {
        if (value.isNullOrBlank()) return "-"
        val visibleSuffixLength = 6
        // Examples: null or "  " gives "-", "abc" gives "***", and "abcdefghij" gives "***efghij".
        if (value.length <= visibleSuffixLength) return "***"
        return "***" + value.takeLast(visibleSuffixLength)
    }

    @JvmStatic
    fun mask(value: String?): String = maskSecret(value)

    fun log(level: LogLevel, event: String, throwable: Throwable? = null, message: () -> String = { "" }) {
        // A local copy, so the null check and the later call use the same handler even if
        // configure runs in between.
        val handler = handler
        val consoleEnabled = consoleEnabled && this.level != LogLevel.NONE && level >= this.level
        // Returning here skips building the message when nothing would receive it.
        if (!consoleEnabled && handler == null) return
        // If the message lambda throws, the text records only the exception's class name, and the
        // record is still sent.
        val details = runCatching { message() }
            .getOrElse { error -> "logMessageFailure=${error.javaClass.simpleName}" }
        // For example, event "x" with details "y=1" gives "x y=1", and blank details give just
        // "x".
        val text = if (details.isNotBlank()) "$event $details" else event
        // The handler receives the full, untruncated text, and any exception from onLog is
        // discarded.
        handler?.runCatching {
            onLog(
                LogRecord(
                    level = level,
                    tag = TAG,
                    message = text,
                    throwable = throwable,
                    timestampMs = System.currentTimeMillis(),
                )
            )
        }
        if (consoleEnabled) {
            // Only logcat output is cut to 3800 characters.
            val output = text.take(DEFAULT_LOGCAT_LIMIT)
            runCatching {
                when (level) {
                    LogLevel.NONE -> Unit
                    LogLevel.VERBOSE -> Log.v(TAG, output, throwable)
                    LogLevel.DEBUG -> Log.d(TAG, output, throwable)
                    LogLevel.INFO -> Log.i(TAG, output, throwable)
                    LogLevel.WARN -> Log.w(TAG, output, throwable)
                    LogLevel.ERROR -> Log.e(TAG, output, throwable)
                }
            }
        }
    }

    private const val TAG = "ZalteRioSDK"
    private const val DEFAULT_LOGCAT_LIMIT = 3800
}
