package cn.zalterio.opensdk

data class SDKConfig(
    val apiHost: String,
    val model: String,
    val logLevel: LogLevel = LogLevel.INFO,
    val callbackTimeoutMs: Long = DEFAULT_CALLBACK_TIMEOUT_MS,
    /**
     * Mirror diagnostic logs to Logcat. Default `false`.
     */
    val logcatEnabled: Boolean = false,
    /**
     * Optional custom sink for SDK diagnostic lines.
     */
    val logHandler: ZalteRioLogHandler? = null,
) {
    /**
     * A blank or whitespace-only apiHost throws IllegalArgumentException at construction; model is
     * not checked.
     */
    init {
        require(apiHost.isNotBlank()) { "SDKConfig.apiHost must not be blank" }
    }

    companion object {
        /**
         * 30_000 ms is 30 seconds.
         */
        const val DEFAULT_CALLBACK_TIMEOUT_MS: Long = 30_000L
    }
}
