package telemetry2

/**
 * What a pipeline may use: the backend, the package channel ("internal" or "public") and the
 * storage region.
 */
internal class Capability(
    val backend: TelemetryBackendConfig,
    val sessionId: String,
    val storageRegion: ApiRegion,
) {
    /** The backend the worker talks to. */
    val wire: TelemetryBackendConfig get() = backend
}
