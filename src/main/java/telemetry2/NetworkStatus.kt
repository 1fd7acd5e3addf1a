package telemetry2

/** Network status dimension; [wire] is the value sent. */
enum class NetworkStatus(val wire: String) {
    UNKNOWN("unknown"),
    ONLINE("online"),
    LIMITED("limited"),
    BLOCKED("blocked"),
    OFFLINE("offline"),
}
