/*
 * Backend configuration that holds the credential-exchange and batch-upload adapters for use.
 */
package telemetry2

internal class TelemetryBackendAvailable(
    val ticketExchange: ExchangeCallAdapter,
    val batchUploader: UploadCallAdapter,
) : TelemetryBackendConfig {
    /**
     * Prints fixed text, leaving the adapters out of the string.
     */
    override fun toString(): String = "TelemetryBackendConfig.Available(acceptsUnboundEvents=true)"
}
