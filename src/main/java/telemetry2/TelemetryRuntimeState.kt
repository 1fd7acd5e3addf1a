/*
 * Snapshot of network status, network type and app state.
 */
package telemetry2

internal data class TelemetryRuntimeState(
    val networkStatus: NetworkStatus,
    val networkType: NetworkType,
    val appState: AppState,
) {
    companion object {
        /**
         * Starting value in which all three fields are UNKNOWN.
         */
        val Default =
            TelemetryRuntimeState(
                networkStatus = NetworkStatus.UNKNOWN,
                networkType = NetworkType.UNKNOWN,
                appState = AppState.UNKNOWN,
            )
    }
}
