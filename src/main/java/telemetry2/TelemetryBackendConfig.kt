package telemetry2

/** Either [TelemetryBackendAvailable] with its clients, or [TelemetryBackendUnavailable]. */
internal interface TelemetryBackendConfig

internal object TelemetryBackendUnavailable : TelemetryBackendConfig {
    override fun toString(): String = "TelemetryBackendConfig.Unavailable"
}
