package cn.zalterio.opensdk

/** Log data model dispatched to [ZalteRioLogHandler]. */
public data class LogRecord(
    val level: LogLevel,
    val tag: String,
    val message: String,
    val throwable: Throwable?,
    val timestampMs: Long,
)
