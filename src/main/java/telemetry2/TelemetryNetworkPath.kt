/*
 * Pairs a NetworkStatus with a NetworkType as one value-compared holder.
 */
package telemetry2

data class TelemetryNetworkPath(
    val status: NetworkStatus,
    val type: NetworkType,
)
