package telemetry2

/** Network transport dimension; [wire] is the value sent. */
enum class NetworkType(val wire: String) {
    UNKNOWN("unknown"),
    WIFI("wifi"),
    CELLULAR("cellular"),
    ETHERNET("ethernet"),
    OTHER("other"),
    NONE("none"),
}
