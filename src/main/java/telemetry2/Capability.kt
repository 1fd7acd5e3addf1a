package telemetry2

/**
 * What a pipeline may use: the backend, the package channel ("internal" or "public") and the
 * storage region.
 */
internal class Capability(
    val backend: TelemetryBackendConfig,
    val packageChannel: String,
    val storageRegion: ApiRegion,
)
