/*
 * Response tagged with a failure kind; classifyResponse returns it for 408, 429 and 5xx.
 */
package telemetry.transport

public data class RetryableOutcome(val reason: FailureKind) : TelemetryResponse() {
    override fun toString(): String = "Retryable(reason=$reason)"
}
