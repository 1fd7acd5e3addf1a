package telemetry2

/**
 * Region of the API host; each region keeps its own spool snapshot file.
 */
enum class ApiRegion(val snapshotFileName: String) {
    US("cn.zalterio.opensdk.telemetry.spool.us.bin"),
    DEFAULT("cn.zalterio.opensdk.telemetry.spool.bin"),
}
