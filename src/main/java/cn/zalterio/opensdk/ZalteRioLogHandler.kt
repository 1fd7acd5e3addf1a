package cn.zalterio.opensdk

/** App-level custom logging interceptor. */
public interface ZalteRioLogHandler {
    /** Called when log is emitted by ZalteRio SDK logger. Implementations should handle the [record] directly. */
    public fun onLog(record: LogRecord)
}
